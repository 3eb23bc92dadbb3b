/*
 * A Checkable image button that holds its own checked flag. Each change goes through setChecked,
 * which copies the flag into the view's selected state and repaints the icon tint; toggle just
 * flips the flag the same way.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import flipboard.app.R

/** An icon button that is on or off; on, its icon takes the brand colour, off, grey. */
class FLChameleonToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatImageButton(context, attrs), Checkable {
    private var checked = false

    init {
        applyTint()
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // Selected mirrors checked, so drawables keyed on the selected state follow the check too.
        isSelected = checked
        applyTint()
    }

    override fun toggle() {
        setChecked(!checked)
    }

    private fun applyTint() {
        setColorFilter(ContextCompat.getColor(context, if (checked) R.color.brand_red else R.color.gray_medium))
    }
}
