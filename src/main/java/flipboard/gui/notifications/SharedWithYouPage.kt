/*
 * Shows the shared-with-you notifications in a ListView inside a swipe-to-refresh container. The
 * owner supplies the items and the refreshing state, and pulling to refresh only calls back to the
 * owner's onRefresh. A tap on a shared-with-you entry opens the curator's shared section. A tap on
 * a notification entry first marks it read by date, then opens either its first section link or
 * the details of the first item it refers to.
 */
package flipboard.gui.notifications

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.app.R
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.gui.section.SectionNavigator
import flipboard.util.IntentUtil

class SharedWithYouPage(
        private val activity: FlipboardActivity,
        group: ViewGroup?,
        onRefresh: () -> Unit
) : AdapterView.OnItemClickListener {
    /**
     * The view is inflated with attachToRoot false, so the group only supplies layout params. The
     * owner must add the view to a container, as the pager does in instantiateItem.
     */
    private val view = activity.layoutInflater.inflate(R.layout.notifications_shared_with_you_fragment_layout, group, false)
    private val listView: ListView = view.findViewById(R.id.notifications_list)
    private val adapter = NotificationsAdapter(activity)
    private val swipeContainer: SwipeRefreshLayout = view.findViewById(R.id.swipe_container)
    /**
     * Captured once at construction and passed as the section context when item details are
     * opened.
     */
    private val section: Section = FlipboardManager.instance.user.notificationsSection

    init {
        val emptyView = view.findViewById<View>(R.id.empty_view)
        view.findViewById<View>(R.id.find_friends_button).setOnClickListener {
            IntentUtil.openFindFriends(activity, FlipboardManager.instance.user.uid, "notification")
        }

        swipeContainer.isEnabled = true
        // The spinner started by a pull stays on until the owner calls setRefreshing(false).
        swipeContainer.setOnRefreshListener { onRefresh() }
        swipeContainer.setColorSchemeResources(R.color.brand_red)
        listView.adapter = adapter
        listView.onItemClickListener = this
        // The ListView shows this view in place of the list whenever the adapter has no rows.
        listView.emptyView = emptyView
    }

    fun getView(): View = view

    fun setItems(sharedWithYouItems: List<NotificationItem>) {
        adapter.replaceItems(sharedWithYouItems)
    }

    fun setRefreshing(refreshing: Boolean) {
        swipeContainer.isRefreshing = refreshing
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = adapter.getItem(position)
        val user = FlipboardManager.instance.user
        val type = item.type
        if (type == NotificationItem.TYPE_SHARED_WITH_YOU) {
            // Open the curator's shared-with-you section, creating it if the user doesn't have it yet
            val curatorSection = user.getSectionById("auth/flipboard/curator/magazine/sharedwithyou") ?:
                    Section("auth/flipboard/curator/magazine/sharedwithyou", null, "", "flipboard", null, false)
                            .also { user.addSection(it) }
            // Unhides the section, whether it was just found or newly created and added to the
            // user.
            curatorSection.setHidden(false)
            SectionNavigator.factory.create(curatorSection).launchActivity(activity, "notification_list")
        } else if (type == NotificationItem.TYPE_NOTIFICATION) {
            val serverItem = item.feedItem
            // Marks items read up to this notification's creation date before navigating.
            adapter.markNewestRead(serverItem.dateCreated)
            val notificationType = serverItem.notificationType
            val referredByItems = serverItem.referredByItems
            // Follow notifications, and notifications that refer to no items, open the first
            // section link. If there are no links, the tap does nothing.
            if (notificationType == NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName || referredByItems == null ||
                    referredByItems.isEmpty()) {
                val sectionLinks = serverItem.sectionLinks
                sectionLinks?.firstOrNull()?.let {
                    SectionNavigator.factory.createFromFeedLink(it)
                            .launchActivity(activity, "notification_list")
                }
            } else if (activity.isRunning()) {
                IntentUtil.openItemDetails(activity, section, referredByItems[0],
                        "notification_list", false, true, serverItem.authorDisplayName)
            }
        }
    }

    fun trackShown() {
        // Records an enter event of type notification_shared_with_you each time the pager makes
        // this page current.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_shared_with_you")
                .submit()
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }
}
