package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat

/**
 * A button with a label and optional compound icon whose background colour can be set directly.
 */
class IconButton @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

	private var labelBeforeProgress: CharSequence? = null

	/**
	 * Shows [text] while something runs, the button disabled meanwhile; [hideProgress] puts the
	 * label back.
	 */
	fun showProgress(text: String) {
		// Only the first label is kept, so a second showProgress before hideProgress doesn't store
		// the progress text as the label.
		if (labelBeforeProgress == null) {
			labelBeforeProgress = this.text
		}
		this.text = text
		isEnabled = false
	}

	fun hideProgress() {
		// Without an earlier showProgress the text stays unchanged, but the button is still
		// enabled.
		labelBeforeProgress?.let { text = it }
		labelBeforeProgress = null
		isEnabled = true
	}

	fun setBackgroundTintColor(color: Int) {
		ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
	}
}
