package flipboard.gui.community

import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import app.rx.ApiSubscriber
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.model.Commentary
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.DialogDismissListener
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Community groups: only members post and like in them.
 */
object CommunityHelper {

    /**
     * Asks the reader to join the community group [section] before acting in it; joining follows the
     * group and makes the reader a member. [navFrom] is where the reader asked to act.
     */
    @JvmStatic
    fun showJoinPrompt(activity: FlipboardActivity, section: Section, navFrom: String) {
        val dialog = ConfirmDialog()
        // A group without a title still gets the prompt, with an empty name.
        dialog.setTitle(activity.getString(R.string.community_join_title, section.title ?: ""))
        dialog.setMessage(R.string.community_join_message)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setPositiveButton(R.string.community_join_button)
        dialog.setDialogListener(object : DialogDismissListener {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                // Membership is set on the section before it is followed.
                section.meta.isMember = true
                FlipboardManager.instance.user.addSection(section, true, true, navFrom, null)
            }
        })
        dialog.show(activity, "community_join")
    }

    /**
     * Shows the people of the group magazine [section] in a sheet: a tab of all its members and one
     * of its experts, each list fetching its next page from the server as its end comes into view.
     */
    @JvmStatic
    fun showMembers(activity: FlipboardActivity, section: Section) {
        val sheet = BottomSheetDialog(activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.community_group_members, null)
        val pager = view.findViewById<GroupMemberViewPager>(R.id.community_group_members_pager)
        val adapter = CommunityGroupPagerAdapter(activity)
        pager.adapter = adapter
        // Members and experts page independently. Each has its own page key and state, and the
        // first page of both is asked for at once.
        val members = MemberPages(section, "members") { adapter.addMembers(it) }
        val experts = MemberPages(section, "experts") { adapter.addExperts(it) }
        adapter.setOnMembersBottomReached { members.next(activity) }
        adapter.setOnExpertsBottomReached { experts.next(activity) }
        members.next(activity)
        experts.next(activity)
        sheet.setContentView(view)
        sheet.show()
    }

    /** The pages of one list of a group's people, fetched one after the other. */
    private class MemberPages(private val section: Section, private val type: String, private val onPage: (List<Commentary>) -> Unit) {
        /**
         * Null asks for the first page. Afterwards it holds the key the server returned for the
         * next one.
         */
        private var pageKey: String? = null
        private var loading = false
        private var done = false

        /**
         * doFinally clears loading after success, error or disposal. After an error, done stays
         * false, so the next bottom-reached call retries with the same key.
         */
        fun next(activity: FlipboardActivity) {
            // A bottom-reached call while a page is still in flight, or after the last page, does
            // nothing.
            if (loading || done) return
            loading = true
            // Every request sends the key of the page after the one already received.
            FlipboardManager.instance.flapClient.network.getCommunityMembers(section.remoteId, type, pageKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { page ->
                        pageKey = page.pageKey
                        // A page without a key is the last one, so later next() calls return
                        // early.
                        done = page.pageKey == null
                        onPage(page.items.orEmpty())
                    }
                    .doOnError { activity.toast().showError(activity.getString(R.string.please_try_again_later)) }
                    .doFinally { loading = false }
                    .subscribe(ApiSubscriber())
        }
    }
}
