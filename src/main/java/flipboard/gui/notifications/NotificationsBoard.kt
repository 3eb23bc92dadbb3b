package flipboard.gui.notifications

import android.view.View
import androidx.viewpager.widget.ViewPager
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.BoardPage
import flipboard.toolbox.usage.UsageEvent

/**
 * The notifications page of the phone home: the recent and the shared-with-you notifications. The
 * view model keeps, across rotation, whether a load was running (it is started again then) and the
 * notifications page that was shown.
 */
class NotificationsBoard(activity: FlipboardActivity, private val model: LoadingModel) : BoardPage, NotificationsPresenter.NotificationsViewModel {

    /**
     * What the notifications page keeps across rotation: whether it is loading, and the page of
     * notifications shown.
     */
    interface LoadingModel {
        var isLoading: Boolean
        var selectedPage: Int
    }

    /**
     * This is how many notifications were shown last time. It starts at 0, so the first load that
     * has any items counts as unread.
     */
    private var seenCount = 0
    private var loaded = false
    private val presenter = NotificationsPresenter(activity, this, false) { loading -> model.isLoading = loading }
    private val pager: ViewPager = presenter.getView().findViewById(R.id.notifications_presenter_pager)!!

    override fun getView(): View = presenter.getView()

    override fun onEnterPage(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "notifications")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        // Loads the first time the page is entered. It also loads again when the model says a load
        // was running, as after rotation, so that load is started once more.
        if (!loaded || model.isLoading) {
            loaded = true
            presenter.load(null)
        }
        // Shows the same notifications page as when this page was last left.
        pager.currentItem = model.selectedPage
        presenter.setVisible(true)
    }

    override fun onExitPage() {
        // Saved so the next onEnterPage, even on a board made after rotation, opens the same page.
        model.selectedPage = pager.currentItem
        presenter.setVisible(false)
    }

    override fun getSectionCount(): Int = seenCount

    override fun setSectionCount(count: Int) {
        seenCount = count
    }
}
