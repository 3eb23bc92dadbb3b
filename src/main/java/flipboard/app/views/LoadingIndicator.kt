package flipboard.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

/**
 * A thin bar showing how much of a download has arrived, hidden once it is complete.
 */
class LoadingIndicator @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null
) : ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {
	init {
		max = MAX_PROGRESS
	}

	/**
	 * Shows the share [fraction] (0 to 1) of the download that has arrived.
	 */
	fun show(fraction: Float) {
		// e.g. 0.25 becomes 250 of 1000; values outside 0 to 1 are clamped.
		progress = (fraction.coerceIn(0f, 1f) * MAX_PROGRESS).toInt()
		visibility = View.VISIBLE
	}

	fun hide() {
		visibility = View.GONE
	}

	private companion object {
		/**
		 * 1000 steps give a finer bar than percents.
		 */
		const val MAX_PROGRESS = 1000
	}
}
