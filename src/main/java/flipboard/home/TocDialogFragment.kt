/*
 * Shows the user's profile page in a dialog as wide as the profile dimension and full height, and
 * the callback given to the page dismisses the dialog.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.util.findActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.ProfilePageView
import flipboard.gui.dialog.OverlayDismisser

class TocDialogFragment : OverlayDismisser() {
    private var presenter: ProfilePageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val profileView = ProfilePageView(inflater.context.findActivity() as FlipboardActivity) {
            dismiss()
        }
        presenter = profileView
        // Each onEnterPage here is matched by onExitPage in onDestroyView, and the reference is
        // cleared there so the destroyed view is not held.
        profileView.onEnterPage("toc")
        return profileView
    }

    override fun onDestroyView() {
        presenter?.onExitPage()
        presenter = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.profile_width),
                ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
