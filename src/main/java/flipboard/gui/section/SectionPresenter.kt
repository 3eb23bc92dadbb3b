package flipboard.gui.section

import android.content.res.Resources
import android.graphics.Point
import android.os.Bundle
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.util.SocialActions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Lays the items of a section out on flip pages and keeps the pages up to date while items load.
 *
 * Each page is a [Group]: as many items as the page size holds ([onLayoutChanged]), one page alone
 * for a section cover or an ad, and the items of a franchise on pages of their own. Every new
 * layout goes to [onGroupsChanged]. It also counts the pages the reader saw, reports the items they
 * were shown as coming from [navFrom], and loads the section when it is shown without items.
 * [profileTab] pages skip the section cover, which the profile shows above them. Ads are asked of
 * the ad server through [AdManager2] as the reader lands on pages, and each ad it gives gets a page
 * of its own. When the section's suggested sources come in, the follow suggestions card gets the
 * page after the one in view.
 */
class SectionPresenter(
        private val section: Section,
        private val onGroupsChanged: (List<Group>) -> Unit,
        private val profileTab: Boolean,
        private val getActivity: () -> FlipboardActivity?,
        private val tracksPerformance: Boolean,
        private val feedbackHelper: FeedbackHelper,
        private val sectionStats: SectionEvents,
        private val navFrom: String
) {
    /** The position of the page in view, which is the key item screens get for it. */
    class PageInfo(private val index: Int) {
        fun pageKey(): Int = index
    }

    private var groups: List<Group> = emptyList()
    private var currentPage = 0
    /**
     * Page indexes; pagesSeen counts each index once, and restored ones count too.
     */
    private val seenPages = mutableSetOf<Int>()
    /**
     * Each item id is reported once for the presenter's life; items without an id are never
     * reported.
     */
    private val displayedItemIds = mutableSetOf<String>()
    /**
     * Taken from the screen size until onLayoutChanged gives the real page size.
     */
    private var itemsPerPage = defaultItemsPerPage()
    /** Item counts of the pages restored from a saved state, kept for the first layout. */
    private var restoredPageSizes: IntArray? = null
    /**
     * Taken once, at construction.
     */
    private val hadItemsAtStart = !section.items.isNullOrEmpty()
    private var active = false
    private val itemEvents: Disposable
    private val suggestedSourceEvents: Disposable
    /** The follow suggestions card, which shows the section's suggested sources. */
    private val followDiscoveryItem = FeedItem(ValidItem.TYPE_FOLLOW_DISCOVERY).apply { feedType = "profile" }
    /**
     * -1 means no suggestions card; otherwise the page index the card should take.
     */
    private var followDiscoveryPage = -1
    /**
     * 0 until the first layout; the ad size then falls back to the screen size.
     */
    private var pageWidth = 0
    private var pageHeight = 0
    private var adsStarted = false
    /** The ad items placed, by the index of their page. */
    private val adPages = sortedMapOf<Int, FeedItem>()
    private val adManager: AdManager2 = AdManager2.createForSection(section.remoteId, AdManager2.SizeProvider {
        val metrics = Resources.getSystem().displayMetrics
        Point(if (pageWidth > 0) pageWidth else metrics.widthPixels, if (pageHeight > 0) pageHeight else metrics.heightPixels)
    }) { adHolder -> onAdReceived(adHolder) }

    /**
     * Items added while a load runs wait for Finished, so a load's items come in with one layout.
     */
    init {
        // A failed load may have put back the items kept on the device; items taken out drop at once.
        itemEvents = Observable.merge<Any>(section.itemEventBus.events()
                .filter { it is Section.Event.Finished || it is Section.Event.Failed || (it is Section.Event.ItemAdded && !section.isLoading) },
                Section.sectionEventsBus.events().filter { it.section === section })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { relayout() }
        suggestedSourceEvents = section.sectionChangedObservable
                .filter { (it as? Section.SectionChanged.Changed)?.change == "suggested_sources" }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The card goes after the page in view each time the suggested sources change.
                    followDiscoveryPage = currentPage + 1
                    relayout()
                }
        // Lays out at once the items the section already holds.
        relayout()
    }

    fun setActive(active: Boolean) {
        this.active = active
        // A section shown before it ever loaded fetches its items now.
        if (active && section.items.isNullOrEmpty() && !section.isLoading) {
            SectionLoader.refreshSection(section, false)
        }
        // Ads start with the first showing of the section, on the page in view.
        if (active && !adsStarted) {
            adsStarted = true
            // The ad manager starts counting from the page in view.
            adManager.reset(currentPage, 0, 0, null)
            landOn(currentPage)
        }
    }

    fun currentPageInfo(): PageInfo = PageInfo(currentPage)

    /** While the home tab's first content waits to be timed. */
    fun shouldTrack(): Boolean = tracksPerformance && groups.isNotEmpty()

    /** Where the items shown came from: the cache when they were there on creation. */
    fun contentSource(): String = if (hadItemsAtStart) "cache" else "network"

    fun onPageSelected(index: Int) {
        // Only moves the position; seen pages and shown items wait for the page to settle.
        currentPage = index
    }

    /** The reader stopped on a page: it counts as seen and its items as shown. */
    fun onPageSettled(index: Int) {
        currentPage = index
        seenPages.add(index)
        // No ads are asked for before setActive starts them.
        if (adsStarted) {
            landOn(index)
        }
        // Items count as shown only while the section is active.
        if (active) {
            groups.getOrNull(index)?.items?.forEach { item ->
                val id = item.id
                if (id != null && displayedItemIds.add(id)) {
                    UsageEvents.displayItem(section, item, navFrom)
                }
            }
        }
    }

    fun pagesSeen(): Int = seenPages.size

    fun onLayoutChanged(width: Int, height: Int) {
        // Sizes of 0 come before the view is measured and are ignored.
        if (width <= 0 || height <= 0) {
            return
        }
        pageWidth = width
        pageHeight = height
        val perPage = itemsPerPage(width, height)
        // Lays out again only when the page size holds a different number of items.
        if (perPage != itemsPerPage) {
            itemsPerPage = perPage
            relayout()
        }
    }

    /** Opens the franchise a page shows in a section of its own. */
    fun onGroupSelected(group: Group) {
        val franchise = group.items.firstOrNull()?.parentGroup ?: return
        val activity = getActivity() ?: return
        // Counts toward the tap_count of the visit's exit event.
        sectionStats.clickCount++
        SocialActions.openDetailSection(franchise, activity, navFrom)
    }

    /** An item or franchise of the section changed: its page is laid out again. */
    fun onGroupChanged(itemId: String) {
        if (groups.any { it.contains(itemId) }) {
            relayout()
        }
    }

    fun canLoadMore(): Boolean = section.canFetchMore()

    fun hasState(): Boolean = groups.isNotEmpty()

    fun saveState(): Bundle {
        val state = Bundle()
        // Covers every page, so cover, ad and card pages are saved too, with their sizes.
        state.putIntArray(KEY_PAGE_SIZES, groups.map { it.items.size }.toIntArray())
        state.putInt(KEY_CURRENT_PAGE, currentPage)
        state.putIntArray(KEY_SEEN_PAGES, seenPages.toIntArray())
        return state
    }

    /**
     * Lays the pages out for a newly set up pager, taking back the page layout of a saved [state]
     * when there is one, so the reader finds the same pages.
     */
    fun restoreState(state: Bundle?) {
        if (state != null) {
            restoredPageSizes = state.getIntArray(KEY_PAGE_SIZES)
            currentPage = state.getInt(KEY_CURRENT_PAGE)
            // Merged with any pages already seen.
            state.getIntArray(KEY_SEEN_PAGES)?.let { seenPages.addAll(it.toList()) }
        }
        relayout()
    }

    fun destroy() {
        itemEvents.dispose()
        suggestedSourceEvents.dispose()
        adManager.discardAd()
        feedbackHelper.clear()
    }

    private fun relayout() {
        // The order matters: items, then the empty page, then the card, then ads, so ad indexes
        // count the card.
        val pages = paginate(section.items.orEmpty()).toMutableList()
        // A loaded section without stories still gets a page, for its bar.
        if (pages.isEmpty() && section.isLoaded) {
            pages.add(Group(emptyList()))
        }
        if (followDiscoveryPage >= 0 && section.suggestedSources.isNotEmpty()) {
            // Appended at the end when there are fewer pages: with a card due at index 5 and 3
            // pages, it goes at index 3.
            pages.add(minOf(followDiscoveryPage, pages.size), Group(listOf(followDiscoveryItem)))
        }
        // An ad due past the end lands on the last page index.
        adPages.forEach { (index, ad) -> pages.add(minOf(index, pages.size), Group(listOf(ad))) }
        groups = pages
        onGroupsChanged(groups)
    }

    /** The reader is on page [index]: the ad manager counts it, and places an ad that is due after it. */
    private fun landOn(index: Int) {
        // Only a page holding a single ad item has a landed ad; other pages pass null.
        val landedAd = groups.getOrNull(index)?.items?.singleOrNull()?.flintAd
        adManager.onPageLanded(index, landedAd, itemsPerPage, null, null)
        adManager.getNextAd(index, null, null)?.let { placeAd(it, it.ad.page) }
    }

    /**
     * A native ad is placed at once on the page after the one in view; other ads wait in the ad
     * manager until their pacing lets [landOn] place them.
     */
    private fun onAdReceived(adHolder: AdManager2.AdHolder) {
        if (adHolder.ad.isNative) {
            // With the offset below, both kinds land on the page after the one in view: with page
            // 4 in view, an ad without an asset gets page 6 and is stored at 5, and one with an
            // asset gets page 5 and is stored at 5.
            adHolder.ad.page = currentPage + if (adHolder.asset == null) 2 else 1
            adManager.placeAd(adHolder)
            placeAd(adHolder, adHolder.ad.page)
        }
    }

    private fun placeAd(adHolder: AdManager2.AdHolder, page: Int) {
        val item = adHolder.ad.item
        // An answer without an ad (a "no-ad") takes no page.
        if (adHolder.ad.isNoAd || item == null) {
            return
        }
        item.flintAd = adHolder.ad
        item.adHolder = adHolder
        // The section keeps track of the ad items it shows.
        section.addPlacedAd(item)
        // The ad manager counts an ad without an asset as standing just before its page.
        adPages[if (adHolder.asset == null) page - 1 else page] = item
        relayout()
    }

    private fun paginate(items: List<FeedItem>): List<Group> {
        val pages = mutableListOf<Group>()
        val pending = mutableListOf<FeedItem>()
        val restored = restoredPageSizes
        // A restored page keeps its saved item count, matched by page index, covers and ads
        // included. A missing or 0 count uses the current page size.
        fun capacity() = restored?.getOrNull(pages.size)?.takeIf { it > 0 } ?: itemsPerPage
        fun flush() {
            while (pending.isNotEmpty()) {
                val count = minOf(capacity(), pending.size)
                pages.add(Group(pending.take(count)))
                // Takes the items from the front, keeping the section's order.
                repeat(count) { pending.removeAt(0) }
            }
        }
        for (item in items) {
            when {
                item.isSectionCover -> {
                    // A profile tab drops the cover entirely.
                    if (!profileTab) {
                        flush()
                        pages.add(Group(listOf(item)))
                    }
                }
                // An ad never shares a page.
                item.isNativeAd || item.isMraidAd || item.isVideoAd -> {
                    flush()
                    pages.add(Group(listOf(item)))
                }
                // A flush before and after gives a franchise pages of its own. Its children get
                // their parentGroup here, which the bar and onGroupSelected read. A franchise
                // without items is laid out like a plain item.
                item.isGroup && !item.items.isNullOrEmpty() -> {
                    flush()
                    item.items.forEach { child -> child.parentGroup = item }
                    pending.addAll(item.items)
                    flush()
                }
                else -> {
                    pending.add(item)
                    if (pending.size >= capacity()) {
                        flush()
                    }
                }
            }
        }
        // The last page may hold fewer items than fit.
        flush()
        return pages
    }

    private fun defaultItemsPerPage(): Int {
        val metrics = Resources.getSystem().displayMetrics
        return itemsPerPage(metrics.widthPixels, metrics.heightPixels)
    }

    /** Rows of at least 200dp down the page, three at most; wide pages take rows of 160dp. */
    private fun itemsPerPage(width: Int, height: Int): Int {
        val density = Resources.getSystem().displayMetrics.density
        // Uses the system display's density. A page 411dp wide takes 200dp rows; one 720dp or
        // wider takes 160dp rows.
        val rowHeight = if (width / density >= 720) 160 else 200
        // A page 1800px high at density 2.625 gives 1800 / 525 = 3.4, so 3 rows; one 700px high at
        // density 2 gives 1.75, so 1 row. Always 1 to 3.
        return (height / (rowHeight * density)).toInt().coerceIn(1, 3)
    }

    private companion object {
        const val KEY_PAGE_SIZES = "page_sizes"
        const val KEY_CURRENT_PAGE = "current_page"
        const val KEY_SEEN_PAGES = "seen_pages"
    }
}
