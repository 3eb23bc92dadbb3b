package flipboard.gui.notifications

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.BoardPage
import flipboard.toolbox.usage.UsageEvent

/**
 * The notifications page of the phone home. It shows the notifications list; the view model keeps,
 * across rotation, whether a load was running (it is started again then) and the row the list was
 * scrolled to.
 */
class NotificationsBoard(activity: FlipboardActivity, private val model: LoadingModel) : BoardPage, NotificationsPresenter.NotificationsViewModel {

    /**
     * What the notifications page keeps across rotation: whether it is loading, and the row of the
     * list shown at the top.
     */
    interface LoadingModel {
        var isLoading: Boolean
        var selectedPage: Int
    }

    private var seenCount = 0
    private var loaded = false
    private val presenter = NotificationsPresenter(activity, this, false) { loading -> model.isLoading = loading }
    private val list: RecyclerView = presenter.getView().findViewById(R.id.notifications_presenter_list)

    override fun getView(): View = presenter.getView()

    override fun onEnterPage(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
            set(UsageEvent.CommonEventData.type, "notifications")
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        if (!loaded || model.isLoading) {
            loaded = true
            presenter.load(null)
        }
        list.scrollToPosition(model.selectedPage)
    }

    override fun onExitPage() {
        val layoutManager = list.layoutManager as LinearLayoutManager
        model.selectedPage = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
    }

    override fun getSectionCount(): Int = seenCount

    override fun setSectionCount(count: Int) {
        seenCount = count
    }
}
