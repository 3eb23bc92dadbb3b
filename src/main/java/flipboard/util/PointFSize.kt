package flipboard.util

import android.graphics.Bitmap
import android.graphics.PointF
import com.squareup.picasso.Transformation

/**
 * Crops a bitmap to the aspect ratio of [width] x [height] around a focus point (fractions of the
 * bitmap's width and height), keeping as much of the picture as fits, and scales the crop down to
 * [width] x [height] when it is larger. For a 1000x500 bitmap, a 100x100 target and focus (0.9, 0.5),
 * the 500x500 square at the right edge is kept and scaled to 100x100.
 */
class PointFSize(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val targetRatio = width.toFloat() / height
        var cropWidth = source.width
        // The crop starts at full width. When that ratio needs more height than the bitmap has,
        // the crop is full height instead. A 1000x500 bitmap with a square target would need 1000
        // high, so the crop becomes 500x500.
        var cropHeight = Math.round(cropWidth / targetRatio)
        if (cropHeight > source.height) {
            cropHeight = source.height
            cropWidth = Math.round(cropHeight * targetRatio)
        }
        // Rounding or an extreme target ratio could give a side of 0 or one past the bitmap, and
        // createBitmap rejects both.
        cropWidth = cropWidth.coerceIn(1, source.width)
        cropHeight = cropHeight.coerceIn(1, source.height)
        // The crop is centred on the focus point, then moved back inside the bitmap.
        val left = Math.round(focus.x * source.width - cropWidth / 2f).coerceIn(0, source.width - cropWidth)
        val top = Math.round(focus.y * source.height - cropHeight / 2f).coerceIn(0, source.height - cropHeight)
        val cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight)
        val result = if (cropWidth > width || cropHeight > height) {
            Bitmap.createScaledBitmap(cropped, width, height, true).also {
                if (it !== cropped) {
                    cropped.recycle()
                }
            }
        } else {
            cropped
        }
        // A Picasso transformation must recycle the source when it returns a different bitmap.
        // createBitmap can hand back the source itself, and that bitmap must stay alive.
        if (result !== source) {
            source.recycle()
        }
        return result
    }

    /**
     * Every parameter is in the key, so Picasso caches each size and focus point apart.
     */
    override fun key(): String = "focus(${width}x$height@${focus.x},${focus.y})"
}
