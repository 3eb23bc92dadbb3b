/*
 * Measures and places children by hand, taking margins from MarginLayoutParams. By default
 * onMeasure sums the heights of all children that are not gone, and onLayout stacks them top to
 * bottom at the start edge. Subclasses can override both and use the helpers, each of which lays
 * out one already measured child against the edge it is given and returns the room it took, so the
 * caller can move its cursor. Measuring must come first, since the helpers place children by their
 * measured sizes.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

/**
 * A view group that measures and places its children by hand: the measure helpers take the
 * children's margins into account, and each layout helper places one child against an edge and
 * returns the room it took (its size plus margins), or 0 for a child that is gone.
 */
open class BaseItemView : ViewGroup {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Children added without params get margin params, so the helpers' casts to MarginLayoutParams
     * hold; other params fail checkLayoutParams and are converted by generateLayoutParams(p).
     */
    override fun generateDefaultLayoutParams(): LayoutParams =
            MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams

    /**
     * Each child starts where the previous ones ended, margins included. With top padding 10 and a
     * first child 40 high with margins 4 and 6, the second child starts at 60; the width runs from
     * paddingLeft to the width less paddingRight.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = paddingTop
        for (i in 0 until childCount) {
            top += layoutChild(getChildAt(i), top, paddingLeft, r - l - paddingRight, Gravity.START)
        }
    }

    /**
     * Width is whatever the spec offers. Height is the padding plus each child's height with
     * margins, which resolveSize then keeps within an EXACTLY or AT_MOST limit.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var height = paddingTop + paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChildView(child, widthMeasureSpec, heightMeasureSpec)
            height += getHeightWithMargins(child)
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    /** Measures a child that is not gone within the specs, less the padding and its margins. */
    fun measureChildView(child: View?, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (child == null || child.visibility == View.GONE) return
        // No used space is passed, so each child gets the whole spec less the padding and its own
        // margins.
        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
    }

    fun getMeasuredWidthWithMargins(child: View?): Int = getWidthWithMargins(child)

    /**
     * Example: left 16, leftMargin 8, width 100 and rightMargin 4 put the child from 24 to 124 and
     * return 112, so the next child can start at 128.
     */
    fun layoutLeft(child: View?, left: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (child == null || child.visibility == View.GONE) return 0
        val lp = child.layoutParams as MarginLayoutParams
        val childLeft = left + lp.leftMargin
        val childTop = verticalPosition(child, top, bottom, gravity)
        child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        return getWidthWithMargins(child)
    }

    /**
     * Mirrors layoutLeft: right 300, rightMargin 8 and width 100 put the child from 192 to 292.
     */
    fun layoutRight(child: View?, right: Int, top: Int, bottom: Int, gravity: Int): Int {
        if (child == null || child.visibility == View.GONE) return 0
        val lp = child.layoutParams as MarginLayoutParams
        val childRight = right - lp.rightMargin
        val childTop = verticalPosition(child, top, bottom, gravity)
        child.layout(childRight - child.measuredWidth, childTop, childRight, childTop + child.measuredHeight)
        return getWidthWithMargins(child)
    }

    fun layoutTop(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int = layoutChild(child, top, left, right, gravity)

    /**
     * Returns the height with margins, so a caller can stack children upwards from the bottom.
     */
    fun layoutBottom(child: View?, bottom: Int, left: Int, right: Int, gravity: Int): Int {
        if (child == null || child.visibility == View.GONE) return 0
        val lp = child.layoutParams as MarginLayoutParams
        val childBottom = bottom - lp.bottomMargin
        val childLeft = horizontalPosition(child, left, right, gravity)
        child.layout(childLeft, childBottom - child.measuredHeight, childLeft + child.measuredWidth, childBottom)
        return getHeightWithMargins(child)
    }

    /**
     * Centring ignores margins, bottom gravity keeps the bottom margin, and anything else places
     * the child at top plus topMargin.
     */
    private fun verticalPosition(child: View, top: Int, bottom: Int, gravity: Int): Int {
        val lp = child.layoutParams as MarginLayoutParams
        return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.CENTER_VERTICAL -> top + (bottom - top - child.measuredHeight) / 2
            Gravity.BOTTOM -> bottom - lp.bottomMargin - child.measuredHeight
            else -> top + lp.topMargin
        }
    }

    companion object {
        @JvmStatic
        fun getHeightWithMargins(child: View?): Int {
            if (child == null || child.visibility == View.GONE) return 0
            // Params without margins count as no margins here, rather than failing.
            val lp = child.layoutParams as? MarginLayoutParams
            return child.measuredHeight + (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        }

        @JvmStatic
        fun getWidthWithMargins(child: View?): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as? MarginLayoutParams
            return child.measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
        }

        /** Places a child with its top at [top], between [left] and [right] as [gravity] says. */
        @JvmStatic
        fun layoutChild(child: View?, top: Int, left: Int, right: Int, gravity: Int): Int {
            if (child == null || child.visibility == View.GONE) return 0
            val lp = child.layoutParams as MarginLayoutParams
            val childTop = top + lp.topMargin
            val childLeft = horizontalPosition(child, left, right, gravity)
            child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
            return getHeightWithMargins(child)
        }

        /**
         * START and END resolve against the child's layout direction, so START means the right
         * edge in right-to-left layouts. Centring left 0, right 200 and width 100 gives 50.
         */
        private fun horizontalPosition(child: View, left: Int, right: Int, gravity: Int): Int {
            val lp = child.layoutParams as MarginLayoutParams
            return when (Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.CENTER_HORIZONTAL -> left + (right - left - child.measuredWidth) / 2
                Gravity.RIGHT -> right - lp.rightMargin - child.measuredWidth
                else -> left + lp.leftMargin
            }
        }
    }
}
