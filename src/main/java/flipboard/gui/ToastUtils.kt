package flipboard.gui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import flipboard.app.R

/**
 * Short messages shown over the app: plain, success or error, each in its own colour. An instance
 * shows one toast whose position can be set; the companion functions show one in a line.
 */
class ToastUtils(private val context: Context) {
	/**
	 * Built on first use, so setGravity and every show act on the same Toast; each show gives it a
	 * fresh view.
	 */
	private val toast: Toast by lazy { Toast(context) }

	/**
	 * Shows [message] styled as [type]: [TYPE_PLAIN], [TYPE_SUCCESS] or [TYPE_ERROR].
	 */
	fun show(type: Int, message: String) {
		val resources = context.resources
		val background = GradientDrawable()
		background.cornerRadius = resources.getDimension(R.dimen.toast_corner_radius)
		// Any type other than success or error, unknown values included, gets the plain
		// background.
		background.setColor(ContextCompat.getColor(context, when (type) {
			TYPE_SUCCESS -> R.color.toast_background_success
			TYPE_ERROR -> R.color.toast_background_error
			else -> R.color.toast_background
		}))
		val padding = resources.getDimensionPixelSize(R.dimen.toast_padding)
		val textView = TextView(context)
		textView.background = background
		textView.setPadding(padding, padding, padding, padding)
		textView.gravity = Gravity.CENTER
		textView.setTextColor(ContextCompat.getColor(context, R.color.toast_text))
		textView.text = message
		@Suppress("DEPRECATION")
		toast.view = textView
		// Errors stay up for LENGTH_LONG; every other type, unknown ones included, is short.
		toast.duration = if (type == TYPE_ERROR) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
		toast.show()
	}

	fun showError(message: String) = show(TYPE_ERROR, message)

	fun showSuccess(message: String) = show(TYPE_SUCCESS, message)

	fun setGravity(gravity: Int, xOffset: Int, yOffset: Int) {
		toast.setGravity(gravity, xOffset, yOffset)
	}

	companion object {
		const val TYPE_PLAIN = 0
		const val TYPE_SUCCESS = 1
		const val TYPE_ERROR = 2

		/**
		 * Each call builds a new ToastUtils, so a gravity set on another instance does not carry
		 * over.
		 */
		@JvmStatic
		fun show(context: Context, message: String) = ToastUtils(context).show(TYPE_PLAIN, message)

		@JvmStatic
		fun showError(context: Context, message: String) = ToastUtils(context).showError(message)
	}
}
