/*
 * A ViewPager whose swiping can be switched off through disableSwipe.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager : ViewPager {

    /**
     * When true, the pager neither intercepts nor handles touch events, so swipes don't page while
     * child views still receive touches.
     */
    var disableSwipe = false

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onInterceptTouchEvent(ev: MotionEvent?) = when {
        disableSwipe -> false
        else -> super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?) = when {
        disableSwipe -> false
        else -> super.onTouchEvent(ev)
    }
}
