/*
 * Crops a bitmap to a centred circle for Picasso by painting the source through a shader shifted
 * so that its middle square fills a new square bitmap.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

/**
 * Crops a bitmap to the largest circle centred in it (the corners become transparent), as used for
 * avatars.
 */
class CircleCropTransformation : com.squareup.picasso.Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // Offsets of the centred square: a 300x200 source gives size 200, left 50 and top 0.
        val left = (source.width - size) / 2
        val top = (source.height - size) / 2
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val matrix = android.graphics.Matrix()
        matrix.setTranslate(-left.toFloat(), -top.toFloat())
        shader.setLocalMatrix(matrix)
        paint.shader = shader
        val radius = size / 2f
        Canvas(result).drawCircle(radius, radius, radius, paint)
        // Picasso requires the source to be recycled when a different bitmap is returned.
        source.recycle()
        return result
    }

    override fun key(): String = "circle"
}
