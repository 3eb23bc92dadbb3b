package flipboard.app.flipview

import android.view.View

/** A page made of one view as it is. */
class SimpleDetailView(private val view: View?) : DetailView {
    /**
     * The same view on every call, possibly null.
     */
    override fun getView(): View? = view
}
