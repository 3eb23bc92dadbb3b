package flipboard.service

import core.toolbox.Observer
import flipboard.io.ItemCache
import io.reactivex.schedulers.Schedulers

/**
 * Loads the items of sections from the API ([FlapNetwork.getSectionFeed]) into the sections; each
 * section tells its screens through its [Section.itemEventBus].
 */
object SectionLoader {

    /** Items loaded less than this long ago are fresh enough for refreshes that ask for stale ones only. */
    private const val STALE_AFTER_MILLIS = 15 * 60 * 1000L

    /**
     * Loads [section] (the first page, [limit] items or the server's count when not positive); without
     * [force], a section loaded already gets its next page instead, if it has one ([loadMore]). The
     * [sections] it is made of (as cover stories are of the picked topics) are loaded with it,
     * [params] go to the usage log.
     */
    fun load(section: Section, force: Boolean = false, limit: Int = -1, sections: List<Section> = emptyList(),
             params: Map<String, String> = emptyMap()) {
        // A forced or never-loaded section gets its first page. Otherwise it gets its next page,
        // or a Skipped event when there is none.
        if (force || !section.isLoaded) {
            fetchSection(section, false, limit)
        } else if (section.canFetchMore()) {
            loadMore(section)
        } else {
            section.onLoadEvent(Section.Event.Skipped(false))
        }
        // The other sections are loaded only when forced or not yet loaded, and the main section
        // (by identity) is not fetched twice.
        sections.filter { it !== section && (force || !it.isLoaded) }.forEach { fetchSection(it, false, limit) }
    }

    /**
     * Loads [sections] and the [others] shown with them as [load] does, telling [observer] of each
     * load of [sections] (see [Section.addObserver]).
     */
    fun load(sections: List<Section>, force: Boolean, limit: Int, others: List<Section>, params: Map<String, String>,
             observer: Observer<Section, Section.Message, Any>) {
        sections.forEach { it.addObserver(observer) }
        // sections must not be empty, as first() throws on an empty list. distinct() keeps a
        // section listed twice from loading twice.
        load(sections.first(), force, limit, (sections.drop(1) + others).distinct(), params)
    }

    /**
     * Loads the first page of [section] again. With [onlyIfStale], a section loaded recently is left
     * as it is. Returns whether a load was started (if not, no Finished or Failed event follows).
     */
    @JvmStatic
    fun refreshSection(section: Section, onlyIfStale: Boolean): Boolean {
        // With onlyIfStale, a section loaded 10 minutes ago (600,000 ms, under 900,000) is
        // skipped. One never loaded (lastUpdated 0) is always refreshed.
        if (section.isLoading || (onlyIfStale && System.currentTimeMillis() - section.lastUpdated < STALE_AFTER_MILLIS)) {
            section.onLoadEvent(Section.Event.Skipped(false))
            return false
        }
        return fetchSection(section, false, -1)
    }

    /** Loads the next page of [section], if it has one. */
    @JvmStatic
    fun loadMore(section: Section) {
        if (section.canFetchMore() && !section.isLoading) {
            fetchSection(section, true, -1)
        } else {
            section.onLoadEvent(Section.Event.Skipped(true))
        }
    }

    /** Refreshes several sections ([onlyIfStale] as in [refreshSection]); the [reason] code goes to the log. */
    fun refreshSections(sections: Collection<Section>, onlyIfStale: Boolean, reason: Int) {
        android.util.Log.d("flipboard", "refreshing ${sections.size} sections ($reason)")
        sections.forEach { refreshSection(it, onlyIfStale) }
    }
}

/**
 * Fetches one page of [section] from the server: the first page, or with [loadMore] the page after
 * the items loaded so far; [limit] asks for that many items (not positive: the server's count).
 * Returns false when the network cannot be used (the section gets a Pending event).
 */
fun fetchSection(section: Section, loadMore: Boolean, limit: Int): Boolean {
    val manager = FlipboardManager.instance
    if (!manager.networkManager.isNetworkUsable) {
        // Offline, no Started event is posted, so isLoading stays false and a later retry is not
        // skipped.
        restoreCachedItems(section)
        section.onLoadEvent(Section.Event.Pending(loadMore))
        return false
    }
    // Started comes before the request, so isLoading is already true when a second refresh asks.
    section.onLoadStarted(loadMore)
    manager.flapClient.network
            .getSectionFeed(section.remoteId, if (loadMore) section.pageKey else null, if (limit > 0) limit else null)
            .subscribeOn(Schedulers.io())
            .subscribe({ page ->
                section.onPageLoaded(page.meta, page.title, page.imageURL, page.items ?: emptyList(), page.pageKey, loadMore)
                page.items?.forEach { FeedItemCache.cacheItem(it) }
                // The items are cached before Finished, so screens reacting to Finished find them
                // saved.
                ItemCache.saveItems(section, true)
                ItemCache.saveMeta(section)
                section.onLoadFinished(loadMore)
            }, { error ->
                restoreCachedItems(section)
                // Cached items fill the section only when it had none, so a failed refresh keeps
                // what is shown.
                section.onLoadFailed(error, loadMore)
            })
    return true
}

/** Gives [section] the items kept on the device ([ItemCache]) when it has none loaded, as when offline. */
private fun restoreCachedItems(section: Section) {
    // An empty list that was loaded is not null and is left alone.
    if (section.items == null) {
        val cached = ItemCache.getCachedItems(section)
        if (cached.isNotEmpty()) {
            section.addItems(cached)
        }
    }
}

/** Refreshes the first page of each of [sections]; with [onlyIfStale], recently loaded ones are left. */
fun updateSections(sections: List<Section>, onlyIfStale: Boolean) {
    sections.forEach { SectionLoader.refreshSection(it, onlyIfStale) }
}
