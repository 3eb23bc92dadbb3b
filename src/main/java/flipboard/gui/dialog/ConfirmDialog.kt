package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog

/**
 * A dialog with a title, a message or a list of choices, and up to two buttons. What it shows is
 * kept in its arguments, so it survives being recreated; the listener does not.
 */
class ConfirmDialog : OverlayDismisser() {
	/**
	 * The listener is not kept in the arguments. After recreation it is null and button taps
	 * report nothing.
	 */
	private var listener: DialogDismissListener? = null

	/**
	 * Arguments are created on first use, so the setters can be called in any order before
	 * showing.
	 */
	private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

	fun setTitle(title: CharSequence?) = args().putCharSequence(KEY_TITLE, title)

	fun setTitleRes(titleRes: Int) = args().putInt(KEY_TITLE_RES, titleRes)

	fun setMessage(message: CharSequence?) = args().putCharSequence(KEY_MESSAGE, message)

	fun setMessage(messageRes: Int) = args().putInt(KEY_MESSAGE_RES, messageRes)

	fun setPositiveButton(textRes: Int) = args().putInt(KEY_POSITIVE, textRes)

	fun setNegativeButton(textRes: Int) = args().putInt(KEY_NEGATIVE, textRes)

	/**
	 * Shows [items] as a list instead of a message; picking one reports it and closes the dialog.
	 */
	fun setItems(items: Array<out CharSequence>) = args().putCharSequenceArray(KEY_ITEMS, items)

	/**
	 * A list of choices with [checked] (an index of [items], or -1) picked; a tap on one tells the
	 * listener's onItemSelected.
	 */
	fun setSingleChoiceItems(items: Array<out CharSequence>, checked: Int) {
		setItems(items)
		args().putInt(KEY_CHECKED, checked)
	}

	fun setDialogListener(listener: DialogDismissListener?) {
		this.listener = listener
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val args = args()
		val builder = AlertDialog.Builder(requireContext())
		// getInt gives 0 when unset. A title resource, when set, wins over title text.
		val titleRes = args.getInt(KEY_TITLE_RES)
		if (titleRes != 0) {
			builder.setTitle(titleRes)
		} else {
			builder.setTitle(args.getCharSequence(KEY_TITLE))
		}
		val items = args.getCharSequenceArray(KEY_ITEMS)
		// A list replaces the message. A message set alongside items is never shown.
		if (items != null) {
			// The key's presence, not its value, makes the list single-choice, because the checked
			// index may be -1.
			if (args.containsKey(KEY_CHECKED)) {
				builder.setSingleChoiceItems(items, args.getInt(KEY_CHECKED)) { _, which -> listener?.onItemSelected(this, which) }
			} else {
				builder.setItems(items) { _, which -> listener?.onItemSelected(this, which) }
			}
		} else {
			val messageRes = args.getInt(KEY_MESSAGE_RES)
			if (messageRes != 0) {
				builder.setMessage(messageRes)
			} else {
				builder.setMessage(args.getCharSequence(KEY_MESSAGE))
			}
		}
		val positive = args.getInt(KEY_POSITIVE)
		if (positive != 0) {
			builder.setPositiveButton(positive) { _, _ -> listener?.onPositiveButtonClicked(this) }
		}
		val negative = args.getInt(KEY_NEGATIVE)
		if (negative != 0) {
			// The negative button reports onCancel, the same callback as back, so the listener
			// cannot tell them apart.
			builder.setNegativeButton(negative) { _, _ -> listener?.onCancel(this) }
		}
		val dialog = builder.create()
		// Taps outside close the dialog only when it is cancelable.
		dialog.setCanceledOnTouchOutside(isCancelable)
		return dialog
	}

	override fun onCancel(dialog: DialogInterface) {
		super.onCancel(dialog)
		listener?.onCancel(this)
	}

	override fun onDismiss(dialog: DialogInterface) {
		super.onDismiss(dialog)
		listener?.onDismiss(this)
	}

	private companion object {
		const val KEY_TITLE = "confirm_dialog_title"
		const val KEY_TITLE_RES = "confirm_dialog_title_res"
		const val KEY_MESSAGE = "confirm_dialog_message"
		const val KEY_MESSAGE_RES = "confirm_dialog_message_res"
		const val KEY_POSITIVE = "confirm_dialog_positive"
		const val KEY_NEGATIVE = "confirm_dialog_negative"
		const val KEY_ITEMS = "confirm_dialog_items"
		const val KEY_CHECKED = "confirm_dialog_checked"
	}
}
