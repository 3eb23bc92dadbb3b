package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A triangle pointing up, filling the view: the pointer under an avatar that joins it to the box
 * below.
 */
class TriangleView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

	private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
	private val path = Path()

	fun setColor(color: Int) {
		paint.color = color
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)
		// The path is rebuilt on every draw from the current size, so a resized view draws a
		// matching triangle.
		path.reset()
		// Apex at top centre, base along the bottom edge. A 20 × 10 view gives points (10, 0),
		// (20, 10) and (0, 10).
		path.moveTo(width / 2f, 0f)
		path.lineTo(width.toFloat(), height.toFloat())
		path.lineTo(0f, height.toFloat())
		path.close()
		canvas.drawPath(path, paint)
	}
}
