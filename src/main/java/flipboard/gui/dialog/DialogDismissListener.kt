package flipboard.gui.dialog

import androidx.fragment.app.DialogFragment

/**
 * Receives what the user did with a [ConfirmDialog]; each callback is optional.
 */
interface DialogDismissListener {
	/**
	 * The positive button was pressed; the dialog closes afterwards.
	 */
	fun onPositiveButtonClicked(dialog: DialogFragment) {}

	/**
	 * Entry [which] of the dialog's list was picked; the dialog closes afterwards.
	 */
	fun onItemSelected(dialog: DialogFragment, which: Int) {}

	/**
	 * The dialog closed, whatever closed it.
	 */
	fun onDismiss(dialog: DialogFragment) {}

	/**
	 * The user turned the dialog down: its negative button, or back.
	 */
	fun onCancel(dialog: DialogFragment) {}
}
