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

    /** A follower count as the headers show it, e.g. "1.2K followers". */
    @JvmStatic
    fun formatFollowers(context: android.content.Context, followers: String): String =
            context.getString(flipboard.app.R.string.follower_header_view_placeholder_format, followers)

    /**
     * The line an item shows: its title, else its caption or excerpt; null when it has none.
     */
    @JvmStatic
    fun getItemTitle(item: FeedItem?): String? {
        if (item == null) {
            return null
        }
        // Blank strings count as missing, so a title of only spaces falls through to the caption,
        // then to the excerpt.
        return listOf(item.title, item.captionText, item.strippedExcerptText)
                .firstOrNull { !it.isNullOrBlank() }
    }

    /**
     * A scrim of [color] strongest at the [gravity] edge (top, bottom, left or right) and fading out
     * across the view in [steps] eased steps, so text over an image stays readable.
     */
    @JvmStatic
    fun createGradient(color: Int, steps: Int, gravity: Int): Drawable {
        // At least two stops, since the fraction below divides by count - 1 and a gradient needs
        // two colours.
        val count = steps.coerceAtLeast(2)
        val alpha = Color.alpha(color)
        val colors = IntArray(count) { i ->
            val fraction = i.toFloat() / (count - 1)
            // Quadratic ease. With 3 steps the stops keep alpha × 1, 0.25 and 0; for alpha 255
            // that is 255, 63 and 0.
            val eased = (1 - fraction) * (1 - fraction)
            Color.argb((alpha * eased).toInt(), Color.red(color), Color.green(color), Color.blue(color))
        }
        // Vertical gravity wins. Without top or bottom the horizontal part decides, and anything
        // but right starts the scrim from the left.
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
        // Each link in the string resource becomes a clickable span over the same range. It keeps
        // the URL but logs the tap before opening it.
        for (urlSpan in text.getSpans(0, text.length, URLSpan::class.java)) {
            val url = urlSpan.url
            // Start and end are read before the span is removed, because a removed span no longer
            // has a position.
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
        // Without this movement method the spans look like links but do not take taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** A follower count as it reads on a card: 950, 1.2K, 3.4M. */
    @JvmStatic
    fun formatFollowerCount(count: Int): String = when {
        // One decimal, rounded by String.format: 1_234 gives "1.2K" and 1_250_000 gives "1.3M".
        // The device locale may use a comma instead of a point.
        count >= 1_000_000 -> String.format(java.util.Locale.getDefault(), "%.1fM", count / 1_000_000f)
        count >= 1_000 -> String.format(java.util.Locale.getDefault(), "%.1fK", count / 1_000f)
        else -> count.toString()
    }

    /** A round placeholder for a person or section with no picture: the first letter of [name] on grey. */
    @JvmStatic
    fun createDefaultAvatar(context: android.content.Context, name: String?, size: Int): Drawable {
        // A null or blank name leaves the letter empty, so only the grey circle is drawn.
        val letter = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: ""
        // A bitmap needs a size of at least 1 px, so smaller sizes are raised to 1.
        val bitmap = android.graphics.Bitmap.createBitmap(size.coerceAtLeast(1), size.coerceAtLeast(1), android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        paint.color = androidx.core.content.ContextCompat.getColor(context, R.color.gray_medium)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = size / 2f
        paint.textAlign = android.graphics.Paint.Align.CENTER
        // Shifts the baseline by half of ascent plus descent, so the letter is centred vertically
        // instead of sitting on the middle line.
        canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
    }

    /**
     * Shows a round avatar of [size] px in [mediaView]: the picture at [imageUrl] inside a
     * [borderColor] ring of [borderThickness] px, or the placeholder made from [title] without one.
     */
    @JvmStatic
    @JvmOverloads
    fun loadAvatar(context: android.content.Context, title: String?, imageUrl: String?, mediaView: flipboard.gui.FLMediaView,
                   size: Int, borderThickness: Int, borderColor: Int = Color.WHITE) {
        val ring = GradientDrawable()
        ring.shape = GradientDrawable.OVAL
        ring.setColor(borderColor)
        mediaView.background = ring
        // Padding of the ring's thickness leaves the oval background visible around the picture as
        // its border.
        mediaView.setPadding(borderThickness, borderThickness, borderThickness, borderThickness)
        // Made for both branches: it is the final image when there is no URL, and it shows while
        // the URL loads.
        val placeholder = createDefaultAvatar(context, title, size)
        if (imageUrl.isNullOrBlank()) {
            mediaView.setDrawable(placeholder)
        } else {
            flipboard.util.ImageLoader.with(context).circleCrop().load(imageUrl).placeholder(placeholder).into(mediaView)
        }
    }

    /** Who an item is from, as a row shows it: its author, else its source's domain. */
    @JvmStatic
    fun getAttribution(item: FeedItem): String? = item.authorDisplayName?.takeIf { it.isNotBlank() }
            ?: item.sourceDomain?.takeIf { it.isNotBlank() }
            ?: item.sourceURL?.let { android.net.Uri.parse(it).host?.removePrefix("www.") }

    /** The first of the first [limit] [items] that can be shown as a cover: a post with a picture and a title. */
    @JvmStatic
    fun findCoverItem(items: List<FeedItem>?, limit: Int): FeedItem? =
            items?.take(limit)?.firstOrNull { it.isPost && it.availableImage != null && !it.title.isNullOrEmpty() }
}
