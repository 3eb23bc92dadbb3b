/*
 * Builds a horizontal FlipView for the tablet table of contents and backs it with a
 * TocPagerAdapter made from the activity, the model and that same view. Requests for notifications
 * and the profile go to the adapter, and cover requests go to the view. Saved state is the
 * FlipView's own instance state, which is handed back unchanged on restore.
 */
package flipboard.home

import android.os.Parcelable
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipView

class TabletTocPager(activity: FlipboardActivity, private val model: TabletTocActivity.TabletTocViewModel) {
    val view: FlipView
    private val adapter: TocPagerAdapter

    init {
        view = FlipView(activity).apply {
            setOrientation(FlipView.Orientation.HORIZONTAL)
        }

        adapter = TocPagerAdapter(activity, model, view)
        view.adapter = adapter

        // TODO make this an attribute of the TOC model
        if (FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") == "open_on_tiles") {
            // The pager opens on the cover page at start only when the remote config value
            // tablet_toc_cover_type is exactly "open_on_tiles"; otherwise no page index is set
            // here.
            view.setCurrentPageIndex(TocPagerAdapter.coverOffset)
        }
    }

    fun openNotifications() {
        adapter.openNotifications(model)
    }

    fun openProfile() {
        adapter.openProfile()
    }

    fun showCoverPage() {
        view.setCurrentPageIndex(TocPagerAdapter.coverOffset)
    }

    fun saveState(): Parcelable? {
        return view.onSaveInstanceState()
    }

    fun restoreState(state: Parcelable) {
        view.onRestoreInstanceState(state)
    }
}
