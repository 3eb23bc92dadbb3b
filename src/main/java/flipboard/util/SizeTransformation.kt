package flipboard.util

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Scales a bitmap down, keeping its aspect ratio, so that it fits within [width] x [height]; a side
 * that is 0 or less is not limited. A bitmap that already fits is returned as it is.
 */
class SizeTransformation(private val width: Int, private val height: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val scaleX = if (width > 0) width.toFloat() / source.width else 1f
        val scaleY = if (height > 0) height.toFloat() / source.height else 1f
        // The smaller factor makes both sides fit. For 2000x1000 within 500x500, the factors are
        // 0.25 and 0.5, which gives 500x250.
        val scale = minOf(scaleX, scaleY)
        // Bitmaps are never scaled up.
        if (scale >= 1f) {
            return source
        }
        val scaled = Bitmap.createScaledBitmap(source,
            maxOf(1, Math.round(source.width * scale)), maxOf(1, Math.round(source.height * scale)), true)
        if (scaled !== source) {
            source.recycle()
        }
        return scaled
    }

    /**
     * The key holds both limits, so Picasso caches each size apart.
     */
    override fun key(): String = "size(${width}x$height)"
}
