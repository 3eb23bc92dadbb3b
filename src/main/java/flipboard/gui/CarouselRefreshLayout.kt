package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.flip.FlipView
import kotlin.math.abs

/**
 * Pull-to-refresh around a page of a horizontal carousel. The pull starts only when the flip view
 * inside is on its first page, and a sideways drag is left to the carousel.
 */
class CarouselRefreshLayout @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {
	private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
	private var downX = 0f
	private var downY = 0f
	private var sideways = false

	override fun canChildScrollUp(): Boolean {
		for (i in 0 until childCount) {
			val child = getChildAt(i)
			if (child is FlipView) {
				// The first FlipView child decides alone: a refresh may start only on its page 0.
				return child.currentPageIndex > 0
			}
		}
		return super.canChildScrollUp()
	}

	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		when (ev.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				downX = ev.x
				downY = ev.y
				sideways = false
			}
			MotionEvent.ACTION_MOVE -> {
				val dx = abs(ev.x - downX)
				// Sideways once the horizontal travel passes the touch slop and exceeds the
				// vertical travel. It stays so until the next ACTION_DOWN.
				if (dx > touchSlop && dx > abs(ev.y - downY)) {
					sideways = true
				}
			}
		}
		// A sideways gesture is never intercepted, so the carousel gets it.
		return !sideways && super.onInterceptTouchEvent(ev)
	}
}
