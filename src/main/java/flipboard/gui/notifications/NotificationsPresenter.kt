package flipboard.gui.notifications

import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.util.bindToActivity
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The user's notifications from the notifications section of the server, on two pages of a pager
 * ([NotificationsPagerAdapter]): the recent ones, and those that shared something with the user.
 * [inDialog] adds a title, for when they are shown in a dialog of their own; [onLoadingChanged]
 * hears when a load starts and ends.
 */
class NotificationsPresenter(
    activity: FlipboardActivity,
    private val model: NotificationsViewModel,
    inDialog: Boolean,
    private val onLoadingChanged: ((Boolean) -> Unit)? = null
) {
    /**
     * Keeps, across rotation, how many notifications the user has been shown.
     */
    interface NotificationsViewModel {
        fun getSectionCount(): Int
        fun setSectionCount(count: Int)
    }

    private val section: Section = FlipboardManager.instance.user.notificationsSection
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.notifications_presenter, null)
    /**
     * Any reload the adapter asks for through this callback fetches the first page again.
     */
    private val adapter = NotificationsPagerAdapter(activity) { load(null) }

    init {
        view.findViewById<View>(R.id.notifications_presenter_title)!!.visibility = if (inDialog) View.VISIBLE else View.GONE
        view.findViewById<ViewPager>(R.id.notifications_presenter_pager)!!.adapter = adapter
        // A dialog is on screen for as long as its view lives.
        if (inDialog) {
            adapter.setVisible(true)
        }
        // Events are handled on the main thread because each one updates views. The subscription
        // ends with the activity.
        section.itemEventBus.events()
            .observeOn(AndroidSchedulers.mainThread())
            .bindToActivity(activity)
            .subscribe { event ->
                when (event) {
                    is Section.Event.Started -> setLoading(true)
                    is Section.Event.Finished -> {
                        setLoading(false)
                        showItems(failed = false)
                    }
                    is Section.Event.Failed, is Section.Event.Pending -> {
                        setLoading(false)
                        showItems(failed = true)
                    }
                    else -> Unit
                }
            }
        // Notifications loaded before this view was made are shown at once.
        if (section.items != null) {
            showItems(failed = false)
        }
    }

    fun getView(): View = view

    /** The pages came on screen (the recent page's notifications then count as read), or went off it. */
    fun setVisible(visible: Boolean) {
        adapter.setVisible(visible)
    }

    /**
     * Loads the notifications: the first page again when [pageKey] is null, else the next page.
     */
    fun load(pageKey: String?) {
        if (pageKey == null) {
            SectionLoader.refreshSection(section, false)
        } else {
            SectionLoader.loadMore(section)
        }
    }

    private fun setLoading(loading: Boolean) {
        adapter.setRefreshing(loading)
        onLoadingChanged?.invoke(loading)
    }

    private fun showItems(failed: Boolean) {
        // If nothing is loaded yet, this is an empty list.
        val items = section.items.orEmpty()
        // Both lists keep feed order. Shared-with notifications go to the first list and
        // everything else to the second.
        val (shared, recent) = items.partition { it.notificationType == NotificationsAdapter.NotificationType.TYPE_SHARED_WITH.typeName }
        val recentRows = recent.map { NotificationItem.notification(it) }.toMutableList()
        // At most one trailing row is added. The error row appears only when the load failed and
        // there are no items at all. A failed load that still has items falls through to the
        // loading row, which shows while the server can send more.
        when {
            failed && items.isEmpty() -> recentRows += NotificationItem.row(NotificationItem.TYPE_NETWORK_ERROR)
            section.canFetchMore() -> recentRows += NotificationItem.row(NotificationItem.TYPE_LOADING)
        }
        // Notifications the server counts as unread, or more than were shown before, are new.
        val hasUnread = FlipboardManager.instance.user.unreadNotifications > 0 || items.size > model.getSectionCount()
        // Stored after the comparison, so the next call compares against this count. For example,
        // 12 shown before and 15 now marks the page unread, and then 15 is stored.
        model.setSectionCount(items.size)
        adapter.setRecentItems(recentRows, hasUnread)
        val sharedRows = shared.map { NotificationItem.notification(it) }.toMutableList()
        // The shared-with-you row only follows at least one shared notification. With none, the
        // shared page gets an empty list.
        if (sharedRows.isNotEmpty()) {
            sharedRows += NotificationItem.row(NotificationItem.TYPE_SHARED_WITH_YOU)
        }
        adapter.setSharedItems(sharedRows)
    }
}
