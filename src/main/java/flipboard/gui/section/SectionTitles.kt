package flipboard.gui.section

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentUtil
import flipboard.util.activity

/**
 * Texts and backgrounds the section screens put around items: item titles, the scrims behind
 * titles over images, and the legal line with its links.
 */
object SectionTitles {

    /**
     * The line an item shows: its title, else its caption or excerpt; null when it has none.
     */
    @JvmStatic
    fun getItemTitle(item: FeedItem?): String? {
        if (item == null) {
            return null
        }
        return listOf(item.title, item.captionText, item.strippedExcerptText)
                .firstOrNull { !it.isNullOrBlank() }
    }

    /**
     * A scrim of [color] strongest at the [gravity] edge (top, bottom, left or right) and fading out
     * across the view in [steps] eased steps, so text over an image stays readable.
     */
    @JvmStatic
    fun createGradient(color: Int, steps: Int, gravity: Int): Drawable {
        val count = steps.coerceAtLeast(2)
        val alpha = Color.alpha(color)
        val colors = IntArray(count) { i ->
            val fraction = i.toFloat() / (count - 1)
            val eased = (1 - fraction) * (1 - fraction)
            Color.argb((alpha * eased).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }
        val orientation = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> GradientDrawable.Orientation.BOTTOM_TOP
            Gravity.TOP -> GradientDrawable.Orientation.TOP_BOTTOM
            else -> if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) {
                GradientDrawable.Orientation.RIGHT_LEFT
            } else {
                GradientDrawable.Orientation.LEFT_RIGHT
            }
        }
        return GradientDrawable(orientation, colors)
    }

    /**
     * Fills [textView] with the legal line (terms of use and privacy policy); its links open inside
     * the app and are counted as taps from [navFrom].
     */
    @JvmStatic
    fun bind(textView: TextView, navFrom: String?) {
        val text = SpannableString(textView.context.getText(R.string.legal_terms_and_privacy))
        for (urlSpan in text.getSpans(0, text.length, URLSpan::class.java)) {
            val url = urlSpan.url
            val start = text.getSpanStart(urlSpan)
            val end = text.getSpanEnd(urlSpan)
            text.removeSpan(urlSpan)
            text.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.general)
                    event[UsageEvent.CommonEventData.target_id] = url
                    event[UsageEvent.CommonEventData.nav_from] = navFrom
                    event.submit()
                    IntentUtil.openUrl(widget.activity, url, null, null)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
