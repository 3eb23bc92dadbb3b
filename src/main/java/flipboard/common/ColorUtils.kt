package flipboard.common

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

object ColorUtils {
    /** A filter that paints the drawn pixels in the colour, keeping their alpha. */
    @JvmStatic
    fun colorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
