package flipboard.util

import android.graphics.PointF
import flipboard.model.Image
import flipboard.model.toValidImage

/**
 * An [ImageSource] for an [Image] as the API sends it, which may carry the URL of an animation besides
 * its still URLs.
 */
class GifImageSource(private val image: Image) : ImageSource {

    /** The parsed hints (focus), when the image has any sized URL. */
    private val validImage = image.toValidImage()

    override fun originalWidth(): Int = image.original_width

    override fun originalHeight(): Int = image.original_height

    override fun colors(): IntArray = image.dominantColors

    override fun isStill(): Boolean = image.isStill()

    override fun gifUrl(): String? = image.animatedURL

    /**
     * Null when the image has no sized URL or carries no focus.
     */
    override fun focusPoint(): PointF? = validImage?.focus?.let { PointF(it.x, it.y) }

    /**
     * The sized URLs are given smallest to largest to match SIZES; when none of them is set, the
     * still URL and then the original are used.
     */
    override fun urlForSize(width: Int, height: Int): String? =
        ImageSource.pickUrl(width, height, listOf(image.smallURL, image.mediumURL, image.largeURL, image.xlargeURL))
            ?: image.stillURL ?: image.originalURL
}
