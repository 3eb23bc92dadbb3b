package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import flipboard.app.R
import io.reactivex.ObservableTransformer

/**
 * A small dialog with a spinner and a message, shown while something loads.
 */
class LoadingOverlay : OverlayDismisser() {

	/**
	 * The screen [toTransformer] shows this overlay on.
	 */
	var host: FragmentActivity? = null

	// Set when the stream ended, so an overlay whose showing was still pending closes on start.
	private var streamEnded = false

	private fun args(): Bundle = arguments ?: Bundle().also { arguments = it }

	fun setMessage(messageRes: Int) = args().putInt(KEY_MESSAGE_RES, messageRes)

	/**
	 * An indeterminate overlay spins; a determinate one shows a bar.
	 */
	fun setIndeterminate(indeterminate: Boolean) = args().putBoolean(KEY_INDETERMINATE, indeterminate)

	/**
	 * Shows this overlay on [host] while the stream is subscribed and closes it when the stream
	 * ends, fails or is disposed.
	 */
	fun <T> toTransformer(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
		upstream
			.doOnSubscribe {
				// Without a host nothing is shown, but the stream still runs. doOnSubscribe fires
				// on the subscribing thread, hence the hop to the UI thread.
				host?.let { activity ->
					activity.runOnUiThread {
						// Cleared so an overlay reused for a new stream is not closed as soon as
						// it starts.
						streamEnded = false
						// show() does nothing once the host is finishing or has saved its state.
						show(activity, TAG)
					}
				}
			}
			.doFinally {
				host?.runOnUiThread {
					streamEnded = true
					// A show still pending is not yet added. streamEnded then lets onStart close
					// it.
					if (isAdded) {
						dismissAllowingStateLoss()
					}
				}
			}
	}

	override fun onStart() {
		super.onStart()
		// The stream ended before the dialog started.
		if (streamEnded) {
			dismissAllowingStateLoss()
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = requireContext()
		val args = args()
		val padding = context.resources.getDimensionPixelSize(R.dimen.loading_overlay_padding)
		val layout = LinearLayout(context)
		layout.orientation = LinearLayout.HORIZONTAL
		layout.gravity = Gravity.CENTER_VERTICAL
		layout.setPadding(padding, padding, padding, padding)
		// Indeterminate unless told otherwise.
		val indeterminate = args.getBoolean(KEY_INDETERMINATE, true)
		val progressBar = if (indeterminate) ProgressBar(context) else ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
		progressBar.isIndeterminate = indeterminate
		layout.addView(progressBar)
		val messageRes = args.getInt(KEY_MESSAGE_RES)
		if (messageRes != 0) {
			val message = TextView(context)
			message.setText(messageRes)
			message.setPaddingRelative(padding, 0, 0, 0)
			// Zero width with weight 1 makes the message take the width left after the spinner and
			// wrap there.
			layout.addView(message, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
		}
		val dialog = Dialog(context)
		dialog.setContentView(layout)
		// Overrides the base class: a tap outside never closes the loading overlay.
		dialog.setCanceledOnTouchOutside(false)
		return dialog
	}

	private companion object {
		const val KEY_MESSAGE_RES = "loading_overlay_message_res"
		const val KEY_INDETERMINATE = "loading_overlay_indeterminate"
		const val TAG = "loading_overlay"
	}
}
