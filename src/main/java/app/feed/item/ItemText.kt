package app.feed.item

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import flipboard.model.ValidSectionLink
import flipboard.util.TextUtil

/**
 * The publisher line of a story card: its source in [textColor]; a tap on it opens the
 * author's section through [onClickLink]. At night the source is not bold, to glare less.
 */
fun TextUtil.formatItemText(item: MediaPackageItem<*>, context: Context, textColor: Int, isNightMode: Boolean, onClickLink: (ValidSectionLink) -> Unit): CharSequence? {
    // An item without a source label gets no publisher line.
    val label = item.sourceLabel ?: return null
    val text = SpannableString(label)
    text.setSpan(ForegroundColorSpan(textColor), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (!isNightMode) {
        // Skipped at night, as the class comment says.
        text.setSpan(StyleSpan(Typeface.BOLD), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    item.authorSectionLink?.let { link ->
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClickLink(link)
            // super is not called, so the span keeps textColor rather than the link colour and
            // gets no underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = textColor
            }
        }, 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return text
}
