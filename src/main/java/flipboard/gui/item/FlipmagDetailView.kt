package flipboard.gui.item

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import flipboard.app.flipview.DetailView
import flipboard.flip.ViewListPagerAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * An article laid out as magazine pages ("flipmag", the page at the item's sourceMagazineURL),
 * flipped sideways; pages such as ads can be put between its pages.
 */
class FlipmagDetailView(context: Context, val item: FeedItem, val magazineId: String?) : FrameLayout(context), DetailView {
    private val pages = mutableListOf<View>()
    /**
     * A BehaviorSubject, so a subscriber arriving late gets the current state at once.
     */
    private val loaded = BehaviorSubject.create<Boolean>()
    private val flipView = FlipView(context)

    private val adapter = ViewListPagerAdapter(pages)

    init {
        val web = FLWebView(context)
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Any load in this web view, including a later navigation, turns the state back to
                // false.
                loaded.onNext(false)
            }

            override fun onPageFinished(view: WebView, url: String) {
                loaded.onNext(true)
            }
        }
        // Without a URL the page stays blank, and the load state never emits.
        item.sourceMagazineURL?.let { web.loadUrl(it) }
        pages.add(web)
        flipView.orientation = FlipView.Orientation.HORIZONTAL
        flipView.adapter = adapter
        addView(flipView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun getView(): View = this

    fun getCurrentPage(): Int = flipView.currentPageIndex

    fun getPageCount(): Int = pages.size

    /** Puts [page] at [index] (at the end when past it), keeping the page shown now. */
    fun insertPage(index: Int, page: View) {
        // Example: with 3 pages, -2 goes to 0 and 9 to 3 (the end).
        val at = index.coerceIn(0, pages.size)
        val current = flipView.currentPageIndex
        pages.add(at, page)
        adapter.notifyDataSetChanged()
        // Example: page 2 shown, page inserted at 1 or 2: index becomes 3, so page 2 stays shown.
        // Inserting at 4 leaves it at 2.
        flipView.setCurrentPageIndex(if (at <= current) current + 1 else current)
    }

    /** Tells whether the first page has finished loading, each time that changes. */
    fun getPageLoadObservable(): Observable<Boolean> = loaded.distinctUntilChanged()

    /** Builds every page now, so that flipping to them shows them at once. */
    fun prerender() {
        // Covers only the pages present now. Pages inserted later are not prebuilt.
        flipView.setOffscreenPageLimit(pages.size)
    }
}
