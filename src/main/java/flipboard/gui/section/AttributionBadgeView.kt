package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import flipboard.app.R

/**
 * The small badge on a row that says what someone did to the item: commented on it, added it to a
 * magazine, or liked it.
 */
class AttributionBadgeView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    /**
     * Each attribution names the drawable it shows. setAttribution replaces whatever image the
     * view had before.
     */
    enum class Attribution(val iconRes: Int) {
        COMMENT(R.drawable.attribution_comment),
        ADD(R.drawable.ic_add),
        LIKE(R.drawable.ic_like_filled),
    }

    fun setAttribution(attribution: Attribution) {
        setImageResource(attribution.iconRes)
    }
}
