/*
 * Hosts the tablet table of contents, with a lazily built TabletTocPager supplying the content and
 * flip view. A retained view model holds the list's filter, sort, query and section count, and it
 * also serves as the notifications model. An optional intent extra, written by createIntent from
 * an OpenTarget name, picks a page to open at start. The pager's state is saved and restored under
 * one bundle key.
 */
package flipboard.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.ViewModelProviders
import flipboard.activities.ActivityViewModel
import flipboard.activities.FlipboardActivity
import flipboard.gui.notifications.NotificationsPresenter
import flipboard.gui.personal.TocView
import flipboard.service.FlipboardManager
import flipboard.service.ActivityTracker

/**
 * [Activity] displaying a [TocView].
 */
class TabletTocActivity : FlipboardActivity() {

    val presenter: TabletTocPager by lazy { TabletTocPager(this, model) }
    /**
     * Taken from ViewModelProviders, so the same instance is returned after a configuration change
     * and the TOC state outlives the recreated activity.
     */
    private val model: TabletTocViewModel by lazy {
        ViewModelProviders.of(this).get(TabletTocViewModel::class.java)
    }

    /**
     * Returns null for any name that is not an OpenTarget constant, because valueOf throws
     * IllegalArgumentException for those.
     */
    private fun openTargetOf(name: String): OpenTarget? {
        return try {
            OpenTarget.valueOf(name)
        } catch (e: IllegalArgumentException) {
            null
        }

    }

    override fun onCreate(bundle: Bundle?) {
        setBottomSheetEnabled(true)
        super.onCreate(bundle)
        touchEnabled = false
        setContentView(presenter.view)
        setFlipView(presenter.view)

        val targetName = intent.getStringExtra("open_profile")
        // Unknown names map to null through openTargetOf, so a stale or foreign extra opens nothing
        // special instead of crashing.
        val target = if (targetName != null) openTargetOf(targetName) else null
        // For example, createIntent(context, OPEN_NOTIFICATIONS) stores the string
        // OPEN_NOTIFICATIONS, which maps back here and calls openNotifications. An intent without
        // the extra does nothing here.
        when (target) {
            OpenTarget.OPEN_PROFILE -> presenter.openProfile()
            OpenTarget.OPEN_TILES_PAGE -> presenter.showCoverPage()
            OpenTarget.OPEN_NOTIFICATIONS -> presenter.openNotifications()
            null -> Unit
        }

        // Refresh the user if its data has expired
        val user = FlipboardManager.instance.user
        if (user.isExpired(System.currentTimeMillis())) {
            user.sync()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Reads the key written in onSaveInstanceState; a bundle without it leaves the pager's
        // state as built.
        val parcelable: Parcelable? = savedInstanceState.getParcelable<Parcelable>("presenter_state")
        if (parcelable != null) {
            presenter.restoreState(parcelable)
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.onResume(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable("presenter_state", presenter.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns the TOC model, which NotificationsFragment casts to NotificationsViewModel; the cast
     * holds because TabletTocViewModel implements that interface.
     */
    override fun obtainViewModel() = model
    override val screenName = "tablet_toc"
    /**
     * Holds the TOC list state, starting with FilterType.ALL, an empty query, the user-defined
     * order and a count of zero. canRearrange is true only after setUnfiltered(true).
     */
    class TabletTocViewModel : ActivityViewModel(), TocView.TocModel, NotificationsPresenter.NotificationsViewModel {
        private var expanded = false
        private var sectionCount = 0
        private var filter = TocView.FilterType.ALL
        private var searchQuery: CharSequence = ""
        private var sortOrder = TocView.SortOrder.USER_DEFINED

        override fun setFilterType(filter: TocView.FilterType) {
            this.filter = filter
        }

        override fun setUnfiltered(unfiltered: Boolean) {
            expanded = unfiltered
        }

        override fun canRearrange(): Boolean {
            return expanded
        }

        override fun getFilterType(): TocView.FilterType {
            return filter
        }

        override fun setQuery(query: CharSequence) {
            searchQuery = query
        }

        override fun getQuery(): CharSequence {
            return searchQuery
        }

        override fun setSortOrder(sortOrder: TocView.SortOrder) {
            this.sortOrder = sortOrder
        }

        override fun getSortOrder(): TocView.SortOrder {
            return sortOrder
        }

        override fun getSectionCount(): Int {
            return sectionCount
        }

        override fun setSectionCount(count: Int) {
            sectionCount = count
        }
    }

    enum class OpenTarget {
        OPEN_PROFILE,
        OPEN_TILES_PAGE,
        OPEN_NOTIFICATIONS
    }

    companion object {

        /**
         * With a null target no extra is added, so onCreate opens no special page.
         */
        fun createIntent(context: Context, target: OpenTarget? = null): Intent {
            return Intent(context, TabletTocActivity::class.java).apply {
                if (target != null) {
                    putExtra("open_profile", target.name)
                }
            }
        }
    }
}
