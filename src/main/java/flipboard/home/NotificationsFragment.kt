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
 * The model must be assigned before the fragment builds its view; reading it earlier throws
 * because it is lateinit.
 */
class NotificationsFragment : OverlayDismisser() {
    lateinit var presenter: NotificationsPresenter
    lateinit var model: NotificationsPresenter.NotificationsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val findActivity = inflater.context.findActivity() as FlipboardActivity
        presenter = NotificationsPresenter(findActivity, model, true)
        // Loading starts as soon as the view is built, from no prior state.
        presenter.load(null)
        return presenter.getView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
