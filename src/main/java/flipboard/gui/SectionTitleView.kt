package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout

/**
 * A section's title in its top bar: the title as text or as the section's masthead logo, then a
 * small arrow, in one row.
 */
class SectionTitleView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        orientation = HORIZONTAL
        // The row's children are centred vertically on each other.
        gravity = Gravity.CENTER_VERTICAL
    }
}
