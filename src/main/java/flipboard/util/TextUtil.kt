package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import flipboard.model.ValidSectionLink
import java.util.Locale

object TextUtil {
    /** Capitalises the first letter of every word: "world news" gives "World News". */
    @JvmStatic
    fun formatTitle(title: CharSequence): String =
        title.split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }

    /** A topic's title as a tag: "World News" gives "#worldnews". */
    @JvmStatic
    fun toTopicName(title: String?): String = "#" + title.orEmpty().replace(" ", "").lowercase(Locale.getDefault())

    /** The text with its HTML resolved and surrounding space removed. */
    @JvmStatic
    fun cleanText(text: String): String = text.sanitize()

    /** [text] with the first occurrence of [part] in bold. */
    @JvmStatic
    fun highlight(text: String, part: String?): CharSequence {
        // An empty part is mapped to -1 because indexOf("") would return 0. An absent or empty
        // part returns the text unchanged.
        val start = if (part.isNullOrEmpty()) -1 else text.indexOf(part)
        if (start < 0) {
            return text
        }
        // start is non-negative only when part is non-empty, so part is non-null here.
        return SpannableString(text).apply { setSpan(StyleSpan(Typeface.BOLD), start, start + part!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }

    /** How long ago [seconds] (since the epoch) was, e.g. "5 minutes ago"; [abbreviated] gives "5 min. ago". */
    @JvmStatic
    fun formatTimestamp(seconds: Long, context: Context, abbreviated: Boolean): String {
        val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0
        // Seconds are turned into milliseconds: 90 seconds before now gives "1 minute ago".
        // Nothing finer than minutes is shown.
        return DateUtils.getRelativeTimeSpanString(seconds * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags).toString()
    }
}

/** The text with its HTML entities and tags resolved to plain text, trimmed. */
fun String.sanitize(): String = android.text.Html.fromHtml(this, android.text.Html.FROM_HTML_MODE_LEGACY).toString().trim()

/**
 * The text with the title of each of [sectionLinks] it names drawn in [color]; a tap on one calls
 * [onClick] with its link.
 */
fun String?.toTextWithSectionLinks(sectionLinks: List<ValidSectionLink>?, color: Int, onClick: (ValidSectionLink) -> Unit): CharSequence? {
    val text = this ?: return null
    val spannable = SpannableString(text)
    sectionLinks.orEmpty().forEach { link ->
        val title = link.title
        // Only the first occurrence of each title is linked. Links with a null or empty title are
        // skipped.
        val start = if (title.isNullOrEmpty()) -1 else text.indexOf(title)
        if (start >= 0) {
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick(link)
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = color
                }
            }, start, start + title!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    // A SpannableString comes back even when no title matched.
    return spannable
}
