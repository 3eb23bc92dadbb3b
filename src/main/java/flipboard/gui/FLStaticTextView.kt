package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/**
 * A text view for display-only text, such as titles and subtitles of rows and tiles: its text can
 * be neither selected nor focused.
 */
class FLStaticTextView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = android.R.attr.textViewStyle
) : FLTextView(context, attrs, defStyleAttr) {
	init {
		// Set after the super constructor applied XML attributes, so a style cannot turn these
		// back on.
		setTextIsSelectable(false)
		isFocusable = false
	}

	fun setTextColorResource(colorRes: Int) {
		setTextColor(androidx.core.content.ContextCompat.getColor(context, colorRes))
	}
}
