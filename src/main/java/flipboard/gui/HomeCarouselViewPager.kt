package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.viewpager.widget.ViewPager

/**
 * The pager of the home carousel. Swiping can be switched off (during onboarding), and the pager
 * can glide to a page over a given time instead of the default quick scroll.
 */
class HomeCarouselViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    private var scrollEnabled = true
    private var animator: ValueAnimator? = null

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With swiping off, the pager neither intercepts nor handles touches, so they go to its
        // children or its parent.
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    /**
     * Scrolls to [index] over [durationMs], starting after [delayMs], by dragging the pager as a
     * finger would; [onEnd] runs once the pager has settled on the page. An index outside the
     * pages does nothing.
     */
    fun animateTo(index: Int, durationMs: Int, delayMs: Long = 0L, onEnd: (() -> Unit)? = null) {
        val count = adapter?.count ?: 0
        if (index < 0 || index >= count) {
            return
        }
        // Cancelling also ends the earlier animation, so its fake drag stops and its onEnd runs
        // before this one starts.
        animator?.cancel()
        val pageWidth = width + pageMargin
        val distance = (index - currentItem) * pageWidth
        // If the target is the current page, or the pager has no width yet, it jumps there after
        // the delay without dragging.
        if (distance == 0 || pageWidth <= 0) {
            postDelayed({
                currentItem = index
                onEnd?.invoke()
            }, delayMs)
            return
        }
        var dragged = 0
        animator = ValueAnimator.ofInt(0, distance).apply {
            duration = durationMs.toLong()
            startDelay = delayMs
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val value = it.animatedValue as Int
                // beginFakeDrag fails while the user is dragging, so steps are only applied during
                // a fake drag.
                if (isFakeDragging) {
                    // A negative offset moves toward later pages. Going from 0 to 2 pages 1080 px
                    // wide, value climbs to 2160 and the drags add up to -2160.
                    fakeDragBy((dragged - value).toFloat())
                }
                dragged = value
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    beginFakeDrag()
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (isFakeDragging) {
                        endFakeDrag()
                    }
                    // Settles exactly on the page wherever the drag stopped, and also after a
                    // cancel.
                    setCurrentItem(index, false)
                    animator = null
                    onEnd?.invoke()
                }
            })
            start()
        }
    }
}
