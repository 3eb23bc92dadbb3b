/*
 * Applies one typeface to spanned text for both drawing and measuring, and fakes any bold or
 * italic that the paint's previous typeface had but the new one lacks.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle: Int
        val old = paint.typeface
        oldStyle = if (old == null) {
            0
        } else {
            old.style
        }

        // These are the style bits set in the old typeface but not in the new one. For example, an
        // old BOLD_ITALIC (3) and a new NORMAL (0) give fake = 3, so fake bold and a -0.25 skew
        // are both set.
        val fake = oldStyle and typeface.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }

        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }

        paint.typeface = typeface
    }

    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }
}
