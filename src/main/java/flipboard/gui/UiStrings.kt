package flipboard.gui

import android.view.View

/** Lazy delegates for a view's children and dimensions, resolved on first read. */
object UiStrings {
    fun <V : View> bindView(parent: View, id: Int): Lazy<V> = flipboard.gui.bindView(parent, id)

    fun <V : View> bind(activity: android.app.Activity, id: Int): Lazy<V> = flipboard.gui.bindView(activity, id)

    /**
     * Resolved on first read. With LazyThreadSafetyMode.NONE it is not synchronized, so read it
     * from one thread.
     */
    fun bindDimen(view: View, id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { view.resources.getDimensionPixelSize(id) }
}
