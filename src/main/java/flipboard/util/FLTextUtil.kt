package flipboard.util

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import flipboard.model.toValidSectionLink

/**
 * Styled text built from plain strings.
 */
object FLTextUtil {
    /** Sets [text], where it first occurs in [builder], in [typeface]. */
    @JvmStatic
    fun applyTypeface(builder: SpannableStringBuilder, text: String?, typeface: Typeface) {
        // Null or empty text sets no span; an empty string would otherwise match at 0 and span
        // nothing.
        if (text.isNullOrEmpty()) return
        // Only the first occurrence is styled; text that is not found leaves the builder as it
        // was.
        val start = builder.indexOf(text)
        if (start >= 0) {
            builder.setSpan(CustomTypefaceSpan(typeface), start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Adds [text] to the end of [builder], in [color]. */
    @JvmStatic
    fun appendColorSpan(builder: SpannableStringBuilder, text: String, color: Int) {
        // The start is taken before appending, so the span covers exactly the appended text.
        val start = builder.length
        builder.append(text)
        // Exclusive at both ends: text added later at either edge does not take the colour.
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Adds [text] to the end of [builder], in [typeface]. */
    @JvmStatic
    fun appendWithTypeface(builder: SpannableStringBuilder, text: String, typeface: Typeface) {
        val start = builder.length
        builder.append(text)
        builder.setSpan(CustomTypefaceSpan(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Adds [text] to the end of [builder], tappable through [span]. */
    @JvmStatic
    fun appendClickable(builder: SpannableStringBuilder, text: String, span: android.text.style.ClickableSpan) {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** Lets the tappable parts of [textView]'s text take taps. */
    @JvmStatic
    fun makeLinksClickable(textView: android.widget.TextView) {
        // Without this movement method, clickable spans are drawn but get no taps.
        textView.movementMethod = android.text.method.LinkMovementMethod.getInstance()
    }

    /**
     * [text] with the titles of the [sectionLinks] it names drawn in [linkColor] (and [typeface] when
     * given); a tap on one opens its section, from [navFrom]. [section] and [item] are where the text
     * is shown.
     */
    @JvmStatic
    fun buildTextWithSectionLinks(text: String?, sectionLinks: List<flipboard.model.FeedSectionLink>?, section: flipboard.service.Section?,
                                  item: flipboard.model.FeedItem?, navFrom: String, linkColor: Int, typeface: Typeface?): CharSequence? {
        if (text == null) return null
        val builder = SpannableStringBuilder(text)
        for (link in sectionLinks.orEmpty()) {
            // A link that fails validation is skipped; the other links are still applied.
            val valid = link.toValidSectionLink() ?: continue
            val title = valid.title
            // Only the first occurrence of each title is linked; a missing or empty title links
            // nothing.
            val start = if (title.isNullOrEmpty()) -1 else text.indexOf(title)
            if (start < 0) continue
            // The positions come from text, not builder; they match because the builder only gets
            // spans and no edits.
            builder.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(widget: android.view.View) {
                    flipboard.gui.section.SectionNavigator.factory.createFromSectionLink(valid, null, section).launch(widget.context, navFrom)
                }

                // Only the colour is set, without calling super, so no underline is drawn.
                override fun updateDrawState(ds: android.text.TextPaint) {
                    ds.color = linkColor
                }
            }, start, start + title!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (typeface != null) {
                builder.setSpan(CustomTypefaceSpan(typeface), start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return builder
    }
}
