/*
 * Pages a two-tab notifications screen: position 0 is the recent list and position 1 is the
 * shared-with-you list. Both page objects are created once in the constructor. instantiateItem and
 * destroyItem only add or remove their existing views, so page state survives swiping.
 * setPrimaryItem records the current position and setVisible records whether the screen is
 * showing. applyPosition combines the two so that each page's shown hook fires once each time that
 * page becomes current on a visible screen.
 */
package flipboard.gui.notifications

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import flipboard.app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.tabs.PagerTab

class NotificationsPagerAdapter(
        private val activity: FlipboardActivity,
        onRefresh: () -> Unit
) : PagerAdapter(), PagerTab {

    private var visible: Boolean = false
    /**
     * Set to -1 until the pager first reports a primary item.
     */
    private var primaryPosition: Int = -1
    /**
     * The position whose shown hook last fired, or -1 for none. It is reset while hidden so the
     * hook fires again after the screen is shown again.
     */
    private var selectedPosition: Int = -1
    private val recentPage = NotificationsController(activity, null, onRefresh)
    private val sharedWithYouPage = SharedWithYouPage(activity, null, onRefresh)

    override fun getItemType(position: Int): Int = 0

    override fun getItemSpan(position: Int): Int = 0

    /**
     * For example, while visible, moving from 0 to 1 fires trackShown once. Repeated
     * setPrimaryItem calls for 1 do nothing. Hiding resets to -1, and showing again fires for the
     * current page.
     */
    private fun applyPosition(position: Int) {
        if (visible) {
            if (selectedPosition != position) {
                selectedPosition = position

                when (position) {
                    0 -> recentPage.onShown()
                    1 -> sharedWithYouPage.trackShown()
                }
            }
        } else {
            selectedPosition = -1
        }
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        applyPosition(primaryPosition)

        // Leaving the screen updates the recent page's newest-read marker from its section.
        if (!visible) {
            recentPage.updateNewestReadFromSection()
        }
    }

    fun setRefreshing(refreshing: Boolean) {
        recentPage.setRefreshing(refreshing)
        sharedWithYouPage.setRefreshing(refreshing)
    }

    override fun getCount(): Int {
        return 2
    }

    /**
     * Identity comparison works because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        when (position) {
            // Positions other than 0 and 1 are ignored here, while instantiateItem and
            // getPageTitle throw for them.
            0 -> container.removeView(recentPage.view)
            1 -> container.removeView(sharedWithYouPage.getView())
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        val titleRes = when (position) {
            0 -> R.string.notification_tab_recent
            1 -> R.string.shared_with_you
            else -> throw IllegalArgumentException("Can't get title for position $position")
        }

        return activity.getString(titleRes)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (position) {
            0 -> recentPage.view
            1 -> sharedWithYouPage.getView()
            else -> throw IllegalArgumentException("Can't create page for position $position")
        }

        container.addView(view)
        return view
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        primaryPosition = position
        applyPosition(position)
    }

    fun scrollToTop() {
        // Does nothing before the first setPrimaryItem, while primaryPosition is still -1.
        when (primaryPosition) {
            0 -> recentPage.scrollToTop()
            1 -> sharedWithYouPage.scrollToTop()
        }
    }

    fun setRecentItems(notificationItems: List<NotificationItem>, replace: Boolean) {
        recentPage.setNotificationItems(notificationItems, replace)
    }

    fun setSharedItems(notificationItems: List<NotificationItem>) {
        sharedWithYouPage.setItems(notificationItems)
    }
}
