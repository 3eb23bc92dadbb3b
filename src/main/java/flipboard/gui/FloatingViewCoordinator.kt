package flipboard.gui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Keeps the ads that float over a list (a video that keeps playing while the list scrolls) in
 * [container], one per ad position; a removed ad gives its place back to the list.
 */
class FloatingViewCoordinator(private val container: ViewGroup) {
    /**
     * Keyed by ad position, with at most one view per position.
     */
    private val floatingViews = HashMap<Int, View>()
    private var onRemovedCallback: (() -> Unit)? = null

    /** Shows [view] over the list for the ad placed at [position]. */
    fun addFloatingView(view: View, position: Int) {
        // An older view at the same position goes first, which also fires the removed callback.
        hideFor(position)
        (view.parent as? ViewGroup)?.removeView(view)
        // The view was taken from any old parent just above, since a view can have only one
        // parent.
        container.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        floatingViews[position] = view
    }

    fun addFloatingView(wrapper: ViewWrapper<out View>, position: Int) {
        addFloatingView(wrapper.view, position)
    }

    /** Called after a floating view is taken away. */
    fun setOnRemovedCallback(callback: () -> Unit) {
        onRemovedCallback = callback
    }

    /** Takes away the view of the ad at [position], if it floats. */
    fun hideFor(position: Int) {
        // Nothing floats at this position: return without calling the callback.
        val view = floatingViews.remove(position) ?: return
        container.removeView(view)
        onRemovedCallback?.invoke()
    }
}
