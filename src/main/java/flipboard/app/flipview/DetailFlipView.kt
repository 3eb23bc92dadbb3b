package flipboard.app.flipview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.flip.ViewListPagerAdapter
import flipboard.flip.FlipView
import java.util.concurrent.Executor

/**
 * A flip view over a list of [DetailView] pages that grows as pages are added; a swipe flips to the
 * next or previous page. Each flip is told through [FlipEvents], posted on [executor] so that the
 * listeners never hold up the flip.
 */
open class DetailFlipView(context: Context, private val executor: Executor) : FlipView(context) {

    /** The holder of one page's view. */
    class Page(context: Context, val detailView: DetailView) : FrameLayout(context) {
        fun getChild(): View? = detailView.getView()

        /**
         * A view has only one parent, so it is taken from its old parent before being added here.
         */
        init {
            detailView.getView()?.let { view ->
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
    }

    private val pages = mutableListOf<Page>()
    private var shouldHaveFlipToRefresh = true
    private var runningFlips = 0

    private val pageAdapter = ViewListPagerAdapter(pages)

    init {
        orientation = Orientation.HORIZONTAL
        // Half the textures on each side, at least one: the default 2 keeps one page on each side.
        setOffscreenPageLimit(maxOf(1, getDesiredNumberOfTextures() / 2))
        adapter = pageAdapter
        addPageChangeListener { position, _ ->
            runningFlips++
            post(FlipEvents.State.FLIP_WILL_COMPLETE, pages.getOrNull(position))
        }
        addPageFlippedListener { position, _ ->
            runningFlips = maxOf(0, runningFlips - 1)
            post(FlipEvents.State.FLIP_FINISHED, pages.getOrNull(position))
        }
        addStateChangeListener { state ->
            if (state == State.IDLE) {
                // Idle means no flip is running, whatever the count says.
                runningFlips = 0
                post(FlipEvents.State.FLIPS_IDLE, getCurrentView())
            }
        }
    }

    private fun post(state: FlipEvents.State, page: Page?) {
        val event = FlipEvents.FlipEvent(this, state, page)
        // Posted on the executor so that listeners run outside the flip.
        executor.execute { FlipEvents.post(event) }
    }

    /** How many pages are kept built: half of them on each side of the current one. */
    protected open fun getDesiredNumberOfTextures(): Int = 2

    /** Whether pulling back from the first page asks for new content ([onFlipToRefresh]). */
    protected open fun canFlipToRefresh(): Boolean = false

    protected open fun onFlipToRefresh() {
        // By default a refresh only lays out the first page again.
        pages.firstOrNull()?.getChild()?.requestLayout()
    }

    /** How far (in pixels) a pull must go before it counts as a flip to refresh. */
    protected open fun getCancelDistance(): Int = width / 3

    fun setShouldHaveFlipToRefresh(should: Boolean) {
        shouldHaveFlipToRefresh = should
        if (should && canFlipToRefresh()) {
            setHeaderPage(View(context), object : PullListener {
                override fun onPull(p: Float) = Unit

                override fun onRelease(p: Float) {
                    // p is the pulled share of the width: at 900 px the default distance is 300,
                    // so p must reach 1/3.
                    if (p * width >= getCancelDistance()) {
                        onFlipToRefresh()
                    }
                }
            })
        } else {
            // Without flip to refresh the header page is removed.
            setHeaderPage(null, null)
        }
    }

    /** Adds [page] at [index], or after the last page when [index] is null. */
    fun addPage(page: DetailView, index: Int?) {
        // An index past either end is clamped; e.g. 7 with 3 pages adds at 3.
        val at = index?.coerceIn(0, pages.size) ?: pages.size
        pages.add(at, Page(context, page))
        val current = currentPageIndex
        pageAdapter.notifyDataSetChanged()
        // Keeps the same page in view: an insert at or before it shifts its index up by one;
        // appends and the first page leave the index.
        setCurrentPageIndex(if (index != null && at <= current && pages.size > 1) current + 1 else current)
    }

    fun getCurrentViewIndex(): Int = currentPageIndex

    fun getNumberOfPages(): Int = pages.size

    /** The view of the page at [index]. */
    fun getPageView(index: Int): View? = pages[index].getChild()

    fun getCurrentView(): Page? = pages.getOrNull(currentPageIndex)

    /** Flips begun and not yet ended. */
    fun getRunningFlips(): Int = runningFlips
}
