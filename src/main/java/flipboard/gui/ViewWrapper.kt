package flipboard.gui

import android.view.View

/**
 * Holds a view of a known type, such as the rendered view of an ad, together with the holder that
 * owns it.
 */
class ViewWrapper<T : View>(val view: T)
