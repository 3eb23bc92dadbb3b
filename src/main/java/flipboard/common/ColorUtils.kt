package flipboard.common

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

/**
 * Colour filters for drawables; tint mutates first, so other users of the same drawable state keep
 * their colour.
 */
object ColorUtils {
    /** A filter that paints the drawn pixels in the colour resource [colorRes]. */
    @JvmStatic
    fun createColorFilter(context: android.content.Context, colorRes: Int): ColorFilter =
            colorFilter(androidx.core.content.ContextCompat.getColor(context, colorRes))

    /** A filter that paints the drawn pixels in the colour, keeping their alpha. */
    @JvmStatic
    fun colorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    /** A copy of [drawable] painted in [color] (null stays null), leaving the original as it was. */
    @JvmStatic
    fun tint(drawable: Drawable?, color: Int): Drawable? = drawable?.mutate()?.also { it.colorFilter = colorFilter(color) }
}
