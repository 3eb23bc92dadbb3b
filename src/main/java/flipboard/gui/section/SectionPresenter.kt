package flipboard.gui.section

import android.content.res.Resources
import android.os.Bundle
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.util.SocialActions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Lays the items of a section out on flip pages and keeps the pages up to date while items load.
 *
 * Each page is a [Group]: as many items as the page size holds ([onLayoutChanged]), one page alone
 * for a section cover or an ad, and the items of a franchise on pages of their own. Every new
 * layout goes to [onGroupsChanged]. It also counts the pages the reader saw, reports the items they
 * were shown as coming from [navFrom], and loads the section when it is shown without items.
 * [profileTab] pages skip the section cover, which the profile shows above them.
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
    private val seenPages = mutableSetOf<Int>()
    private val displayedItemIds = mutableSetOf<String>()
    private var itemsPerPage = defaultItemsPerPage()
    /** Item counts of the pages restored from a saved state, kept for the first layout. */
    private var restoredPageSizes: IntArray? = null
    private val hadItemsAtStart = !section.items.isNullOrEmpty()
    private var active = false
    private val itemEvents: Disposable

    init {
        itemEvents = section.itemEventBus.events()
                .filter { it is Section.Event.Finished || (it is Section.Event.ItemAdded && !section.isLoading) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { relayout() }
        relayout()
    }

    fun setActive(active: Boolean) {
        this.active = active
        // A section shown before it ever loaded fetches its items now.
        if (active && section.items.isNullOrEmpty() && !section.isLoading) {
            SectionLoader.refreshSection(section, false)
        }
    }

    fun currentPageInfo(): PageInfo = PageInfo(currentPage)

    /** While the home tab's first content waits to be timed. */
    fun shouldTrack(): Boolean = tracksPerformance && groups.isNotEmpty()

    /** Where the items shown came from: the cache when they were there on creation. */
    fun contentSource(): String = if (hadItemsAtStart) "cache" else "network"

    fun onPageSelected(index: Int) {
        currentPage = index
    }

    /** The reader stopped on a page: it counts as seen and its items as shown. */
    fun onPageSettled(index: Int) {
        currentPage = index
        seenPages.add(index)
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
        if (width <= 0 || height <= 0) {
            return
        }
        val perPage = itemsPerPage(width, height)
        if (perPage != itemsPerPage) {
            itemsPerPage = perPage
            relayout()
        }
    }

    /** Opens the franchise a page shows in a section of its own. */
    fun onGroupSelected(group: Group) {
        val franchise = group.items.firstOrNull()?.parentGroup ?: return
        val activity = getActivity() ?: return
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
            state.getIntArray(KEY_SEEN_PAGES)?.let { seenPages.addAll(it.toList()) }
        }
        relayout()
    }

    fun destroy() {
        itemEvents.dispose()
        feedbackHelper.clear()
    }

    private fun relayout() {
        groups = paginate(section.items.orEmpty())
        onGroupsChanged(groups)
    }

    private fun paginate(items: List<FeedItem>): List<Group> {
        val pages = mutableListOf<Group>()
        val pending = mutableListOf<FeedItem>()
        val restored = restoredPageSizes
        fun capacity() = restored?.getOrNull(pages.size)?.takeIf { it > 0 } ?: itemsPerPage
        fun flush() {
            while (pending.isNotEmpty()) {
                val count = minOf(capacity(), pending.size)
                pages.add(Group(pending.take(count)))
                repeat(count) { pending.removeAt(0) }
            }
        }
        for (item in items) {
            when {
                item.isSectionCover -> {
                    if (!profileTab) {
                        flush()
                        pages.add(Group(listOf(item)))
                    }
                }
                item.isNativeAd || item.isMraidAd || item.isVideoAd -> {
                    flush()
                    pages.add(Group(listOf(item)))
                }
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
        val rowHeight = if (width / density >= 720) 160 else 200
        return (height / (rowHeight * density)).toInt().coerceIn(1, 3)
    }

    private companion object {
        const val KEY_PAGE_SIZES = "page_sizes"
        const val KEY_CURRENT_PAGE = "current_page"
        const val KEY_SEEN_PAGES = "seen_pages"
    }
}
