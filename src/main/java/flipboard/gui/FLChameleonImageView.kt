package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat

/**
 * An image view whose icon takes the colour it is given; pressed it shows that colour dimmed, and
 * disabled it shows it faded.
 */
class FLChameleonImageView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

	fun setDefaultColor(color: Int) {
		// Only alpha changes. Opaque 255 gives 170 when pressed and 85 when disabled.
		val pressed = Color.argb(Color.alpha(color) * 2 / 3, Color.red(color), Color.green(color), Color.blue(color))
		val disabled = Color.argb(Color.alpha(color) / 3, Color.red(color), Color.green(color), Color.blue(color))
		// The first matching state wins. Disabled beats pressed, and the empty set matches
		// everything else.
		val states = arrayOf(
			intArrayOf(-android.R.attr.state_enabled),
			intArrayOf(android.R.attr.state_pressed),
			intArrayOf()
		)
		ImageViewCompat.setImageTintList(this, ColorStateList(states, intArrayOf(disabled, pressed, color)))
	}
}
