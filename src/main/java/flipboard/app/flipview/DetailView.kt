package flipboard.app.flipview

import android.view.View

/** One page of an item screen: the view it shows. */
interface DetailView {
    /**
     * Null when the page has no view; its holder then stays empty.
     */
    fun getView(): View?
}
