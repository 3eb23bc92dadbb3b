package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.util.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.OverlayDismisser
import flipboard.gui.notifications.NotificationsPresenter

/**
 * The model is assigned by whoever shows the fragment; one the system made again after a rotation
 * or restore takes its activity's model when it builds its view.
 */
class NotificationsFragment : OverlayDismisser() {
    lateinit var presenter: NotificationsPresenter
    lateinit var model: NotificationsPresenter.NotificationsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val hostActivity = inflater.context.findActivity() as FlipboardActivity
        if (!::model.isInitialized) model = hostActivity.obtainViewModel() as NotificationsPresenter.NotificationsViewModel
        presenter = NotificationsPresenter(hostActivity, model, true)
        // Loading starts as soon as the view is built, from no prior state.
        presenter.load(null)
        return presenter.getView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
