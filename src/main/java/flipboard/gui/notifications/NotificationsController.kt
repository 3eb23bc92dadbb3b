/*
 * Builds the notifications screen: it inflates the layout, attaches a NotificationsAdapter to the
 * list with an empty view, and wires pull-to-refresh to the caller's onRefresh callback and the
 * find-friends button. The caller pushes data in through setNotificationItems and setRefreshing.
 * Marking everything read on the server side needs both flags: entered, set by onShown, and
 * hasUnread, set by setNotificationItems. Both paths call markReadIfVisible, so whichever arrives
 * second triggers it. Taps on notification rows advance the adapter's read mark and route to a
 * section, a URL or item details, depending on the notification type and the links the feed item
 * carries.
 */
package flipboard.gui.notifications

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import flipboard.app.R

import flipboard.activities.FlipboardActivity
import flipboard.gui.notifications.NotificationsAdapter.NotificationType
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedSectionLink
import flipboard.model.toValidItem
import flipboard.notifications.NotificationsHelper
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ErrorReporter
import flipboard.util.IntentUtil

/**
 * Binds a view and adapter for displaying notifications, and handles notifications UI state related to the view.
 */
class NotificationsController(private val activity: FlipboardActivity, group: ViewGroup?, onRefresh: () -> Unit) : AdapterView.OnItemClickListener {

    val view: View
    private val listView: ListView
    private val adapter: NotificationsAdapter
    private val swipeRefresh: SwipeRefreshLayout
    private val section: Section

    /**
     * Both flags start false, so nothing is marked read until the screen has been shown and a list
     * with unread items has arrived.
     */
    private var entered = false
    private var hasUnread = false

    init {
        view = activity.layoutInflater.inflate(R.layout.notifications_fragment_layout, group, false)
        listView = view.findViewById<ListView>(R.id.notifications_list)
        adapter = NotificationsAdapter(activity)
        swipeRefresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        section = FlipboardManager.instance.user.notificationsSection

        val emptyView = view.findViewById<View>(R.id.empty_view)

        view.findViewById<View>(R.id.find_friends_button)!!.setOnClickListener {
            IntentUtil.openFindFriends(activity, FlipboardManager.instance.user.uid, "notification")
        }

        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener(SwipeRefreshListener(onRefresh))
        swipeRefresh.setColorSchemeResources(R.color.brand_red)

        listView.adapter = adapter
        listView.onItemClickListener = this
        listView.emptyView = emptyView
    }

    fun onShown() {
        entered = true
        markReadIfVisible()
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_recent").submit()
    }

    fun updateNewestReadFromSection() {
        // Treats the first item of the notifications section as the newest and moves the read mark
        // up to its creation time; nothing happens if the section has no items.
        section?.items?.firstOrNull()?.let {
            adapter.markNewestRead(it.dateCreated)
        }
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        val notificationItem = adapter.getItem(pos)
        // only notification rows are clickable items
        if (notificationItem.type == NotificationItem.TYPE_NOTIFICATION) {
            // Clearing the unread dot for this row also clears it for every older row, since the
            // adapter keeps a single newest-read timestamp.
            adapter.markNewestRead(notificationItem.feedItem.dateCreated)

            val feedItem = notificationItem.feedItem
            val type = feedItem.notificationType
            // Follow notifications, and any notification without referred-by items, open their
            // first section link if present, otherwise their actionURL. Parse or handling failures
            // are reported instead of thrown, and the method returns here either way.
            if (type == NotificationType.TYPE_FOLLOW.typeName || !feedItem.hasReferredByItems()) {
                val sectionLinks = feedItem.sectionLinks
                if (sectionLinks != null && sectionLinks.isNotEmpty()) {
                    feedItem.sectionLinks?.firstOrNull()?.let {
                        SectionNavigator.factory.createFromFeedLink(it)
                                .launchActivity(activity, "notification_list")
                    }
                } else if (feedItem.actionURL != null) {
                    try {
                        val uri = Uri.parse(feedItem.actionURL)
                        FlipboardUrlHandler.handleUrl(activity, uri, "notification_list", null)
                    } catch (e: Exception) {
                        ErrorReporter.report(e, feedItem.actionURL)
                    }
                }
                return
            }
            // Later paths start new screens, so they are skipped when the activity is no longer
            // running.
            if (!activity.isRunning()) return
            // A magazine link is preferred, and the community link is used only when there is no
            // magazine link.
            var pendingSectionLink: FeedSectionLink? = feedItem.magazineSectionLink
            if (pendingSectionLink == null) {
                pendingSectionLink = feedItem.communitySectionLink
            }
            if (type == NotificationType.TYPE_ADD.typeName
                    && pendingSectionLink != null
                    && notificationItem.feedItem.hasReferredByItems()) {
                SectionNavigator.factory.createFromFeedLink(pendingSectionLink)
                        .launchActivity(activity, "notification_list")
                // For an ungrouped added post, the section is opened first and the item is opened
                // 500 ms later within the linked section.
                if (!feedItem.grouped) {
                    val linkedSection = FlipboardManager.instance.user.getSectionByLink(pendingSectionLink)
                    val referredByItem = notificationItem.feedItem.referredByItems
                            ?.let { items -> items[0] }
                            ?.toValidItem()
                    if (referredByItem != null) {
                        FlipboardManager.instance.postDelayed(500) {
                            SectionItemOpener.openItem(referredByItem, linkedSection, 0, activity, false, null, "notification_list")
                        }
                    }
                }
            } else if ((type == NotificationType.TYPE_ADD.typeName || type == NotificationType.TYPE_ACCEPTED_YOUR_INVITE.typeName)
                    && pendingSectionLink != null) {
                SectionNavigator.factory.createFromFeedLink(pendingSectionLink)
                        .launchActivity(activity, "notification_list")
            } else {
                // The remaining cases open details for the first referred-by item in the
                // notifications section.
                IntentUtil.openItemDetails(activity, section, feedItem.referredByItems?.get(0), "notification_list", false, true, feedItem.authorDisplayName)
            }
        }
    }

    /**
     * The list is replaced before hasUnread is stored, and the read call comes last, so a screen
     * that is already shown marks the new unread items read at once.
     */
    fun setNotificationItems(notificationItems: List<NotificationItem>, hasUnread: Boolean) {
        adapter.replaceItems(notificationItems)
        this.hasUnread = hasUnread
        markReadIfVisible()
    }

    /**
     * Only controls the spinner; the refresh work itself runs in the onRefresh callback passed to
     * the constructor.
     */
    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

    private fun markReadIfVisible() {
        if (entered && hasUnread) {
            NotificationsHelper.markAllRead(activity)
        }
    }

    private class SwipeRefreshListener internal constructor(private val refreshAction: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {

        override fun onRefresh() {
            refreshAction.invoke()
        }
    }
}
