/*
 * Builds a followers screen for one user around a RecyclerView whose adapter owns the rows, plus
 * an empty-state panel that replaces the list when the adapter has nothing. In init, the adapter
 * is wired and the follower count is fetched from a commentary lookup. Pages of followers are
 * fetched on the IO scheduler and handled on the main thread. `loadFollowers` runs only when the
 * adapter invokes the retry action registered in init. Each response either appends a page and
 * keeps the paging cursor, or closes the list with a marker link and then refreshes the empty
 * state.
 */
package flipboard.gui.followers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.toolbox.PrefReader
import app.rx.ApiSubscriber
import flipboard.gui.lazyString
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.model.UserListResult
import flipboard.service.FlipboardManager
import flipboard.util.SocialActions

/**
 * Displays a user's followers.
 */
class FollowersView(private val context: Context, private val userId: String, feedKey: String?) {
    private val contentView: View = LayoutInflater.from(context).inflate(R.layout.followers_list, null)
    private val emptyStateContainer: View = contentView.findViewById(R.id.followers_list_empty_state_container)
    private val emptyStateIcon: ImageView = contentView.findViewById(R.id.followers_list_empty_state_icon)
    private val emptyStateTitle: TextView = contentView.findViewById(R.id.followers_list_empty_state_title)
    private val emptyStateDescription: TextView = contentView.findViewById(R.id.followers_list_empty_state_description)
    private val emptyStateButton: TextView = contentView.findViewById(R.id.followers_list_empty_state_button)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.followers_list_recyclerview)

    private val emailInviteSubject: String by context.lazyString(R.string.follow_invite_email_subject)
    private val emailInviteBody: String by context.lazyString(R.string.follow_invite_email_body_html)

    private val adapter = FollowersAdapter()
    /**
     * Compares against the signed-in user's uid. Only the viewer's own list gets the
     * invite-friends zero state, and the flag is also passed to the adapter.
     */
    private val isSelf: Boolean = userId == FlipboardManager.instance.user.uid

    /**
     * Paging cursor sent with each request. It is null for the first page. It is replaced only by
     * a non-empty response, so an empty or failed response leaves it untouched and a retry asks
     * for the same page again.
     */
    private var pageKey: String? = null

    init {
        // The button is shown only in the self zero state, so the invite email can only be sent
        // from the viewer's own empty list.
        emptyStateButton.setOnClickListener {
            SocialActions.sendEmailIntent(context, emailInviteSubject, emailInviteBody, null)
        }

        recyclerView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        recyclerView.setAdapter(adapter)
        adapter.setSelf(isSelf)
        adapter.setFeedKey(feedKey)
        adapter.setSectionListener { sectionLink ->
            SectionNavigator.factory.createFromFeedLink(sectionLink).launchActivity(
                    context,
                    "followers_list"
            )
        }
        adapter.setRetryAction { loadFollowers() }

        // The id is built from the user id, so for userId "42" the requested id is
        // "flipboard-_posts_:m:42-0".
        val commentaryId = "flipboard-_posts_:m:$userId-0"
        FlipboardManager.instance.fetchCommentary(listOf(commentaryId)) {
            val items = it.items
            if (items != null && !items.isEmpty()) {
                val item = items[0]
                // Only the first returned item is checked, and the count is applied only if that
                // item's id matches the one requested.
                if (commentaryId == item.id) {
                    // Subtracts the author count from the subscriber count, so 120 subscribers
                    // with 20 author followers shows 100.
                    adapter.setFollowerCount(item.subscribersCount - item.authorFollowerCount)
                }
            }
        }

        adapter.setItems(listOf(), true)
    }

    fun getView(): View = contentView

    private fun loadFollowers() {
        val followers = FlipboardManager.instance.flapClient.network.getFollowers(userId, pageKey)
        PrefReader.observeOnMain(PrefReader.subscribeOnIo<UserListResult>(followers)).subscribe(object : ApiSubscriber<UserListResult>() {
            override fun onNext(result: UserListResult) {
                val items = result.items
                if (items != null && !items.isEmpty()) {
                    pageKey = result.pageKey
                    // A non-null key means the server has more pages, so the list stays open for
                    // further loading.
                    if (pageKey != null) {
                        adapter.setItems(items, true)
                    } else {
                        // No next key means this is the last page. A FeedSectionLink with that
                        // subhead is appended as a trailing row, and false marks the list
                        // complete.
                        val link = FeedSectionLink()
                        link.subhead = "magazineFollowerCount"
                        adapter.setItems(items + link, false)
                    }
                }
                // Runs after every successful response, including an empty first page, so an empty
                // result shows the zero state rather than a blank list.
                updateEmptyState(false)
            }

            override fun onError(e: Throwable) {
                // Errors change the screen only when nothing has loaded yet. Otherwise
                // updateEmptyState just keeps the existing list visible.
                updateEmptyState(true)
            }
        })
    }

    private fun updateEmptyState(showError: Boolean) {
        if (adapter.isEmpty) {
            if (showError) {
                emptyStateIcon.setImageResource(R.drawable.ic_error_outline_black)
                // With a connection the failure is treated as a request error. Without one, the
                // no-internet text is shown.
                emptyStateTitle.setText(if (FlipboardManager.instance.networkManager.isConnected) R.string.find_friends_request_error_text else R.string.find_friends_no_internet_text)
                emptyStateDescription.visibility = View.GONE
                emptyStateButton.visibility = View.GONE
            } else {
                if (isSelf) {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.zero_state_followers_title)
                    emptyStateDescription.visibility = View.VISIBLE
                    emptyStateButton.visibility = View.VISIBLE
                } else {
                    emptyStateIcon.setImageResource(R.drawable.ic_people_black)
                    emptyStateTitle.setText(R.string.follow_someone_else_empty_followers_list)
                    emptyStateDescription.visibility = View.GONE
                    emptyStateButton.visibility = View.GONE
                }
            }
            emptyStateContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
