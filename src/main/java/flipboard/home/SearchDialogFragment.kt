/*
 * Shows search as a dialog fragment whose content comes from a SearchPresenter built with the host
 * activity. The presenter is created with the view, loaded once the view exists, and closed when
 * the dialog is dismissed. Its window is sized to a fixed tablet width and full height.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.util.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.OverlayDismisser
import flipboard.gui.search.SearchPresenter

class SearchDialogFragment : OverlayDismisser() {
    lateinit var presenter: SearchPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        presenter = SearchPresenter(inflater.context.findActivity() as FlipboardActivity, container)
        return presenter.view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        presenter.close()
    }

    override fun onStart() {
        super.onStart()
        // The fragment's dialog window exists by onStart, so its size can be set here.
        dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.content_drawer_right_row_width_tablet),
                ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        presenter.load(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
