/*
 * Supplies the pages of the home screen's horizontal carousel: a cover-stories section first, one
 * page per favorite section, and a board-creation page last. setFavorites rebuilds the page list.
 * ViewPager then calls instantiateItem, destroyItem and getItemPosition to build, drop or move
 * views, and viewsByPosition plus each SectionCarouselPage's page field carry live views and page
 * objects across rebuilds. Section pages are built either as a SectionPresenter or as a
 * SectionPageController wrapped in a pull-to-refresh layout, chosen by an experiment flag read
 * once. Page scrolling drives the sliding title bar and the board-creation animation, and actions
 * queued through runWhenLoaded wait for the first non-empty favorites list.
 */
package flipboard.gui.board

import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import flipboard.app.R
import app.experiment.ngl.NglExperiment
import app.feed.item.SectionPresenter
import app.util.MapUtils
import flipboard.toolbox.observeOnMain
import app.usage.UsageEvents
import com.trello.rxlifecycle3.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.gui.CarouselRefreshLayout
import flipboard.gui.lazyDimen
import flipboard.gui.section.SectionPageController
import flipboard.io.NetworkProvider
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ErrorReporter
import flipboard.util.Logger
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import java.util.concurrent.TimeUnit

/**
 * Acts as the pager's adapter, its page-change listener and the title layout's element source, so
 * one instance must serve all three roles for the same ViewPager.
 */
class HomeCarouselAdapter(
    val activity: FlipboardActivity,
    private val model: SectionPresenter.SectionModel,
    viewPager: ViewPager,
    private val slidingTitleLayout: SlidingTitleLayout,
    private val onScrollPositionChanged: (scrollPosition: Float) -> Unit,
    private var onCreateBoardClickListener: (topic: TopicInfo) -> Unit,
    private val onSectionOpenListener: (section: Section, ratio: Float) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleLayout.ElementsProvider {

    /**
     * Set by the flip listeners when a section's flip view moves past its first page, and reset to
     * null when it returns to page 0 or its page is destroyed.
     */
    private var currentPage: SectionPage? = null
    private var boardCreationView: BoardCreationView? = null
    /**
     * Updated only by onPageSelected; starts at 0, the cover-stories page.
     */
    private var currentPosition = 0
    /**
     * Holds a target position and a saved Bundle; the first instantiateItem call for that position
     * consumes it and clears it.
     */
    private var pendingRestoreState: Pair<Int, Bundle>? = null
    /**
     * Read once, so every page this adapter builds uses the same layout branch.
     */
    private val useNewLayout = NglExperiment.shouldUseNglEverywhere()
    private var pages: List<CarouselPage> = emptyList()
    private val viewsByPosition = SparseArray<View>()
    private val headerBottomMargin: Int by activity.lazyDimen(R.dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight: Int by activity.lazyDimen(R.dimen.home_carousel_title_bar_height)
    /**
     * Remote ids of the favorites only (not cover stories), used to filter title-change events.
     */
    private var sectionIds: List<String> = emptyList()
    /**
     * Actions queued before a non-empty favorites list arrives; handed off and cleared in
     * setFavorites.
     */
    private var pendingActions: List<() -> Unit> = emptyList()
    private var pagesLoaded = false

    /**
     * The page list always ends with the board-creation page, so this is its index.
     */
    fun getLastPosition(): Int = count - 1

    fun getCurrentPosition() = currentPosition

    /**
     * Calling setFavorites with an empty list leaves two pages (cover stories and board creation)
     * and keeps pagesLoaded false.
     */
    init {
        slidingTitleLayout.setPager(viewPager)
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        setFavorites(emptyList())

        // Title changes of favorite sections are debounced by 200 ms, so a burst of renames
        // redraws the title bar once.
        sectionTitleBus.events().filter { it.remoteid in sectionIds }
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .doOnNext { slidingTitleLayout.setElements(this) }
            .bindToActivity(activity)
            .subscribe()

        // firstElement ends the subscription after the first DESTROY, so pages are destroyed once.
        activity.lifecycle()
            .filter { it == ActivityEvent.DESTROY }
            .doOnNext { destroyPages() }
            .firstElement()
            .subscribe()
    }

    private fun d(message: String) {
        val logger = log
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}", message)
        }
    }

    /**
     * Only a SectionPageController exposes a flip view; a SectionPresenter page or null hands the
     * activity null.
     */
    fun setCurrentPage(page: SectionPage?) {
        currentPage = page
        activity.setFlipView((page as? SectionPageController)?.flipView)
    }

    /**
     * Clears the adapter's references to the page before removing its view, and calls onDestroy on
     * the page object.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        viewsByPosition.remove(position)
        val view = `object` as View
        view.clearAnimation()
        container.removeView(view)

        val item = view.tag

        d("[destroyItem] $item : DESTROYED (was at $position)")

        when (item) {
            is BoardCreationPage -> boardCreationView = null
            is SectionCarouselPage -> {
                // When the page being destroyed is the one flipped open, the listener gets ratio
                // 1f and currentPage is cleared, because no flip listener will fire for it again.
                if (currentPage === item.page) {
                    onSectionOpenListener(item.section, 1f)
                    setCurrentPage(null)
                }
                item.page?.onDestroy()
                item.page = null
            }
        }
        container.clearDisappearingChildren()
    }

    fun getSectionOpenListener() = onSectionOpenListener

    override fun getCount() = pages.size

    override fun getTitle(position: Int): CharSequence {
        return when (val item = pages[position]) {
            is BoardCreationPage -> {
                FlipboardManager.instance.appContext.getString(
                    if (FlipboardManager.instance.showsNewPassionTitle())
                        R.string.find_your_passion_title
                    else
                        R.string.find_your_passion_title_intl
                )
            }
            is SectionCarouselPage -> item.section.title?.uppercase() ?: "…"
        }
    }

    fun getCurrentPage() = currentPage

    override fun getPageLogo(position: Int): Image? {
        return when (val item = pages[position]) {
            is BoardCreationPage -> null
            is SectionCarouselPage -> item.section.meta.mastheadLogoDark
        }
    }

    fun getPageKey(position: Int): String {
        return when (pages[position]) {
            is BoardCreationPage -> "home_carousel_board_creation"
            is SectionCarouselPage -> "home_carousel_section"
        }
    }

    fun getSectionAt(position: Int): Section? = (pages[position] as? SectionCarouselPage)?.section

    fun isLastPosition(position: Int) = position == getLastPosition()

    /**
     * Only the board-creation page can have its own title, and only when the new passion title is
     * enabled.
     */
    override fun hasOwnTitle(position: Int) =
        FlipboardManager.instance.showsNewPassionTitle() && isLastPosition(position)

    /**
     * Null when the current position is the board-creation page or its section page is not
     * instantiated yet.
     */
    fun getGroups() =
        (pages[currentPosition] as? SectionCarouselPage)?.page?.groups

    fun getCreateBoardPage() = boardCreationView

    /**
     * Builds the view for one page, adds it to the container, tags it with its CarouselPage so
     * later calls can recover the item, and records it in viewsByPosition.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = pages[position]
        val view = when (item) {
            is BoardCreationPage -> {
                val boardCreationView = BoardCreationView(activity, onCreateBoardClickListener)
                FrameLayout(container.context).apply {
                    tag = item
                    addView(boardCreationView.view)
                    container.addView(this)
                }.also {
                    // Stored so scroll callbacks can animate it; destroyItem sets it back to null.
                    this@HomeCarouselAdapter.boardCreationView = boardCreationView
                }
            }
            is SectionCarouselPage -> {
                // Restore state applies only if it targets this exact position; it is cleared once
                // used, so a later re-creation starts fresh.
                val restoreState = pendingRestoreState?.let {
                    if (it.first == position) it else null
                }?.also {
                    pendingRestoreState = null
                }
                if (useNewLayout) {
                    val sectionPresenter = SectionPresenter(
                        activity,
                        model,
                        item.section,
                        pageName = "home_carousel",
                        isRootView = true
                    )
                    sectionPresenter.bindView(restoreState?.second)
                    item.page = sectionPresenter
                    sectionPresenter.rootView.apply {
                        tag = item
                        container.addView(this)
                    }
                    // Only the page at the selected position is made active; neighbours created
                    // for the offscreen limit stay inactive.
                    if (position == currentPosition) {
                        sectionPresenter.setActive(true, false)
                    }
                    sectionPresenter.rootView
                } else {
                    // The last argument marks whether this page is the selected one when it is
                    // created.
                    val sectionPageController = SectionPageController(
                        "home_carousel",
                        null,
                        null,
                        true,
                        item.section,
                        false,
                        false,
                        false,
                        true,
                        true,
                        currentPosition == position
                    ) { activity }
                    item.page = sectionPageController
                    CarouselRefreshLayout(container.context).apply {
                        tag = item
                        addView(sectionPageController.flipView)

                        // The refresh spinner starts below the header margin plus title bar and
                        // ends that far plus the pull offset; with 16 px and 48 px it starts at 64
                        // px.
                        val start = headerBottomMargin + titleBarHeight
                        setProgressViewOffset(
                            false,
                            start,
                            start + activity.resources.getDimensionPixelOffset(
                                R.dimen.home_carousel_pull_to_refresh_offset
                            )
                        )
                        setColorSchemeResources(R.color.brand_red)
                        setOnRefreshListener(PullRefreshListener(item, this))

                        // Load-more events are ignored, so only full section loads drive the
                        // spinner; bindToView ends the subscription with this layout.
                        item.section.itemEventBus
                            .events()
                            .bindToView(this)
                            .filter { !it.isLoadMore }
                            .observeOnMain()
                            .subscribe { event ->
                                when (event) {
                                    is Section.Event.Started -> isRefreshing = true
                                    is Section.Event.ItemAdded, is Section.Event.Skipped,
                                    is Section.Event.Pending
                                    -> Unit // Noop
                                    is Section.Event.Finished, is Section.Event.Cancelled,
                                    is Section.Event.Failed
                                    -> isRefreshing = false
                                }
                            }

                        container.addView(this)
                    }.also { view ->
                        sectionPageController.flipView.addFlipProgressListener { progress, previousPage, nextPage ->
                            val p = if (progress < 0.001) {
                                0f
                            } else if (progress > 0.999) {
                                1f
                            } else {
                                progress
                            }
                            // Flipping onto page 0 reports p directly; flipping away from page 0
                            // reports 1 - p, so progress 0.3 reports 0.7. Flips between other
                            // pages report nothing.
                            when (nextPage) {
                                0 -> onSectionOpenListener.invoke(item.section, p)
                                else -> if (previousPage == 0) {
                                    onSectionOpenListener.invoke(item.section, 1f - p)
                                }
                            }
                        }
                        // An unfinished flip to page 0 still reports ratio 1f, and currentPage
                        // follows whether the flip view sits past its first page.
                        sectionPageController.flipView.addPageFlippedListener { position, finished ->
                            if (!finished && position == 0) {
                                onSectionOpenListener.invoke(item.section, 1f)
                            }
                            setCurrentPage(if (position > 0) sectionPageController else null)
                        }
                        sectionPageController.flipView.setBlockParentTouchesAfterFirstPage(true)

                        // Set up after the listeners are attached, with any restored Bundle.
                        sectionPageController.setUpPager(restoreState?.second)
                    }
                }
            }
        }
        d("[instantiateItem] $item : NEW (added at $position)")
        viewsByPosition.put(position, view)
        return view
    }

    /**
     * Called by ViewPager after notifyDataSetChanged for each live view. It refills
     * viewsByPosition and returns the view's new index, POSITION_UNCHANGED, or POSITION_NONE so
     * the pager destroys it.
     */
    override fun getItemPosition(`object`: Any): Int {
        val view = `object` as View
        val item = view.tag as CarouselPage
        return when (item) {
            is BoardCreationPage -> {
                // The board-creation page always moves to the new last index; with two favorites
                // added to an empty list it goes from 1 to 3.
                val newPosition = getLastPosition()
                viewsByPosition.put(newPosition, view)
                if (item.position != newPosition) {
                    d("[getItemPosition] $item : ${item.position} -> $newPosition")
                    item.position = newPosition
                    newPosition
                } else {
                    d("[getItemPosition] $item : UNCHANGED")
                    PagerAdapter.POSITION_UNCHANGED
                }
            }
            is SectionCarouselPage -> {
                // Sections are matched by remote id without error reporting, since a removed
                // favorite is expected here.
                val newPosition = getSectionPosition(item.section.remoteId, false)
                when (newPosition) {
                    POSITION_REMOVED -> {
                        d("[getItemPosition] $item : REMOVED")
                        POSITION_REMOVED
                    }
                    else -> {
                        viewsByPosition.put(newPosition, view)
                        (pages[newPosition] as SectionCarouselPage).apply {
                            if (this !== item) {
                                page = item.page
                            }
                        }
                        if (item.position != newPosition) {
                            d("[getItemPosition] $item : ${item.position} -> $newPosition")
                            item.position = newPosition
                            newPosition
                        } else {
                            d("[getItemPosition] $item : UNCHANGED")
                            PagerAdapter.POSITION_UNCHANGED
                        }
                    }
                }
            }
        }
    }

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    /**
     * Only the last position (the board-creation page) is removable.
     */
    override fun isPageRemovable(position: Int) = isLastPosition(position)

    override fun getElementCount() = count

    /**
     * Uses the flipped-open page if there is one, otherwise the page at the selected position.
     */
    fun getFeedItems() = (currentPage ?: getPageAt(currentPosition))?.feedItems

    /**
     * offset and progress only move while scrolling between the last section and the
     * board-creation page. With 4 pages (last 3), scroll position 2.5 gives offset 0.5 and
     * progress 0.5; at 1.5 both are 0.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val scrollPosition = position + positionOffset
        val adjustedLastPosition = getLastPosition() - 1f
        val offset = if (scrollPosition > adjustedLastPosition) scrollPosition - adjustedLastPosition else 0f

        slidingTitleLayout.setScrollOffset(
            offset,
            boardCreationView?.titleBarScale ?: 1f,
            boardCreationView?.headerOffset ?: 0f
        )
        onScrollPositionChanged(offset)

        val progress = MapUtils.clamp(scrollPosition + 1f - getLastPosition(), 0f, 1f)
        boardCreationView?.setScrollProgress(progress)
    }

    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) = Unit

    /**
     * Null for out-of-range positions, the board-creation page, or pages not instantiated.
     */
    fun getPageAt(position: Int) = (pages.getOrNull(position) as? SectionCarouselPage)?.page

    /**
     * Returns the index of the first section page matching the id, or POSITION_NONE when none
     * does; the miss is reported only when notify is true.
     */
    fun getSectionPosition(sectionId: String?, notify: Boolean = true) =
        pages.indexOfFirst { (it as? SectionCarouselPage)?.section?.hasSectionId(sectionId) == true }
            .let { foundPosition ->
                if (foundPosition == -1 && notify) {
                    ErrorReporter.report(
                        RuntimeException("Section not found in Home Carousel"),
                        "Looking for section: $sectionId,\nCurrent pages in adapter: $pages,\nCurrent pages in model: ${NetworkProvider.sections()}"
                    )
                }
                when (foundPosition) {
                    -1 -> POSITION_REMOVED
                    else -> foundPosition
                }
            }

    /**
     * Runs immediately once a non-empty favorites list has been set; otherwise queues the call in
     * order.
     */
    fun runWhenLoaded(call: () -> Unit) {
        if (pagesLoaded) {
            call()
        } else {
            pendingActions = pendingActions.plus(call)
        }
    }

    /**
     * Page positions are cover stories at 0, favorites at 1 to n, and board creation at n + 1; two
     * favorites give four pages with board creation at 3.
     */
    fun setFavorites(sectionList: List<Section>) {
        d("[setFavorites] ${sectionList.map { it.title }}")
        sectionIds = sectionList.map { it.remoteId }
        (sectionList.mapIndexedTo(mutableListOf<CarouselPage>()) { index, section ->
            SectionCarouselPage(index + 1, section)
        }.apply {
            add(0, SectionCarouselPage(0, FlipboardManager.instance.user.coverStories))
            // size is taken after the cover-stories insert, so it equals the board-creation page's
            // index.
            add(BoardCreationPage(size))
        }).let {
            pages = it
            d("               -> $it")
            slidingTitleLayout.setElements(this)
        }

        // Cleared before notifyDataSetChanged because the pager's getItemPosition calls put each
        // surviving view back at its new index.
        viewsByPosition.clear()
        notifyDataSetChanged()

        // An empty list never releases the queue, so the constructor's call keeps actions pending;
        // the current queue is handed to FlipboardManager as a snapshot and replaced by an empty
        // list.
        if (sectionList.isNotEmpty()) {
            FlipboardManager.instance.runWhenReady(PendingActionsRunner(pendingActions))
            pendingActions = emptyList()
            pagesLoaded = true
        }
    }

    fun setPendingRestoreState(state: Pair<Int, Bundle>?) {
        pendingRestoreState = state
    }

    /**
     * Calls onDestroy on every instantiated section page; the page references are left in place.
     */
    fun destroyPages() {
        pages.forEach {
            (it as? SectionCarouselPage)?.page?.onDestroy()
        }
    }

    /**
     * Logs a reload usage event targeted as pull_down, then asks the loader to refresh the
     * section.
     */
    private class PullRefreshListener(
        private val page: SectionCarouselPage,
        private val refreshLayout: CarouselRefreshLayout
    ) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            val event = UsageEvents.sectionEvent(
                UsageEvent.EventCategory.section,
                UsageEvent.EventAction.reload,
                page.section
            )
            event.set(UsageEvent.CommonEventData.target_id, "pull_down")
            event.submit()
            // When no refresh starts, no section event will clear the spinner, so it is hidden
            // here.
            if (!SectionLoader.refreshSection(page.section, false)) {
                refreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * Runs the captured actions in the order they were queued.
     */
    private class PendingActionsRunner(
        private val actions: List<() -> Unit>
    ) : () -> Unit {
        override fun invoke() {
            actions.forEach {
                it()
            }
        }
    }

    companion object {
        private val log = Logger.create("home_carousel")
        /**
         * Alias for POSITION_NONE, which tells ViewPager to destroy a page whose section is gone.
         */
        private const val POSITION_REMOVED = PagerAdapter.POSITION_NONE
    }
}
