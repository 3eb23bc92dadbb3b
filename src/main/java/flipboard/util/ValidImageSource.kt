/*
 * Answers the ImageSource calls straight from the ValidImage fields; only gifUrl and urlForSize
 * choose between values.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.ValidImage

/**
 * An [ImageSource] for a [ValidImage]; an animated one plays from its original URL.
 */
class ValidImageSource(private val image: ValidImage) : ImageSource {

    override fun originalWidth(): Int = image.originalWidth

    override fun originalHeight(): Int = image.originalHeight

    override fun colors(): IntArray = image.dominantColors

    override fun isStill(): Boolean = image.isStill

    /**
     * Null for a still image, so only non-still images report a URL here.
     */
    override fun gifUrl(): String? = if (image.isStill) null else image.originalURL

    /**
     * A missing focus gives null; otherwise its x and y are copied into a new PointF.
     */
    override fun focusPoint(): PointF? = image.focus?.let { PointF(it.x, it.y) }

    /**
     * pickUrl gets the sized URLs in small, medium, large, xlarge order; when it returns null, the
     * original URL is used.
     */
    override fun urlForSize(width: Int, height: Int): String? =
        ImageSource.pickUrl(width, height, listOf(image.smallURL, image.mediumURL, image.largeURL, image.xlargeURL))
            ?: image.originalURL
}
