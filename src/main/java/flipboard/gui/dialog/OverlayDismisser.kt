package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * A dialog shown over a screen that goes away when the user taps outside it or presses back.
 */
open class OverlayDismisser : DialogFragment() {

	/**
	 * Shows this dialog over [activity] under [tag]; nothing happens once the activity is finishing
	 * or has saved its state.
	 */
	fun show(activity: FragmentActivity, tag: String) {
		val fragmentManager = activity.supportFragmentManager
		// Committing the dialog after the state was saved throws IllegalStateException, so showing
		// is skipped instead.
		if (activity.isFinishing || fragmentManager.isStateSaved) {
			return
		}
		show(fragmentManager, tag)
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = super.onCreateDialog(savedInstanceState)
		// Non-cancelable dialogs ignore taps outside as well as back.
		dialog.setCanceledOnTouchOutside(isCancelable)
		return dialog
	}
}
