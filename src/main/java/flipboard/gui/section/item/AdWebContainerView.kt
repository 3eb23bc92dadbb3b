package flipboard.gui.section.item

import android.content.Context
import android.widget.FrameLayout

/** Holds a web ad that takes a whole page; destroying it destroys the web ads it holds. */
class AdWebContainerView(context: Context) : FrameLayout(context) {
    fun destroy() {
        // Web views are destroyed before all children are removed. Children that are not web views
        // are only removed.
        for (i in 0 until childCount) {
            (getChildAt(i) as? android.webkit.WebView)?.destroy()
        }
        removeAllViews()
    }
}
