/*
 * Caches each section's feed items, sidebar groups and metadata on disk, keyed by the section's
 * remoteId. Each kind has its own JSON-backed persister in a separate folder under the app cache
 * directory. Save methods write the section's current fields, and the list readers turn a null key
 * or a missing entry into an empty list. The observe methods run those reads on the IO scheduler,
 * and only sidebar results are moved to the main thread. `clearAll` and `evict` remove entries
 * from all three persisters.
 */
package flipboard.io

import flipboard.json.JsonSerializer
import flipboard.json.JsonTypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.util.Breadcrumbs
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.persist.DiskPersister
import flipboard.toolbox.subscribeOnIo
import io.reactivex.Observable
import java.io.File

object ItemCache {

    @JvmStatic
    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    @JvmStatic
    fun evict(s: Section?) {
        // The breadcrumb is recorded even when the section is null and nothing is removed.
        addBreadcrumb("ItemCache:clear")
        if (s != null) {
            itemPersister.remove(s.remoteId)
            sidebarPersister.remove(s.remoteId)
            metaPersister.remove(s.remoteId)
        }
    }

    @JvmStatic
    fun getCachedItems(s: Section?): List<FeedItem> {
        if (s == null) return ArrayList()
        return readItemsFromDisk(s.remoteId)
    }

    @JvmStatic
    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // Only the subscription is moved to IO; unlike `observeSidebar`, no main-thread delivery
        // is requested, so callers choose their own observe scheduler.
        return Observable.just(section)
                .subscribeOnIo()
                .map { it: Section ->
                    return@map getCachedItems(it)
                }
    }

    @JvmStatic
    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        return Observable.just(section.remoteId)
                .map<List<SidebarGroup>> { sectionId ->
                    val type = object : JsonTypeToken<ArrayList<SidebarGroup>>() {}.type
                    val list = sidebarPersister.read<List<SidebarGroup>>(sectionId, type)
                    // A missing sidebar entry becomes an empty list, so subscribers never receive
                    // null.
                    return@map list ?: emptyList()
                }
                .subscribeOnIo()
                .observeOnMain()
    }

    @JvmStatic
    fun saveMeta(s: Section?) {
        addBreadcrumb("ItemCache:saveMetaToDisk")
        if (s != null) {
            metaPersister.write(s.remoteId, s.meta)
        }
    }

    @JvmStatic
    fun saveSidebar(s: Section?) {
        addBreadcrumb("ItemCache:saveSidebarToDisk")
        if (s != null) {
            sidebarPersister.write(s.remoteId, s.sidebarGroups)
        }
    }

    @JvmStatic
    fun saveItems(s: Section?, limitToMax: Boolean) {
        addBreadcrumb("ItemCache:saveItemsToDisk")
        if (s == null) return
        // A null or empty item list returns early, leaving any previously saved file for this
        // section in place.
        val items = s.items ?: return
        if (items.isEmpty()) return
        val max = ServiceConfig.current.maxSavedItemCount
        val itemsToSave: List<FeedItem> = if (limitToMax) {
            var count = 0
            // `takeWhile` stops at the first item that pushes the running count past `max`. For
            // example, with max 3 and items [plain, group of 2, plain], the counts are 1, 3 and 4,
            // so only the first two items are kept. A group whose own item list is null counts as
            // one.
            items.takeWhile { item: FeedItem ->
                // a group counts as all of its items
                count += if (item.isGroup) {
                    val n = item.items
                    n?.size ?: 1
                } else {
                    1
                }
                if (count <= max) {
                    return@takeWhile true
                }
                false
            }
        } else {
            items
        }
        itemPersister.write(s.remoteId, itemsToSave)
    }

    /**
     * Any exception from adding the breadcrumb is swallowed so that cache reads and writes go on
     * regardless.
     */
    private fun addBreadcrumb(key: String?) {
        try {
            // A null key makes `!!` throw, and that exception is absorbed by the catch below like
            // any other.
            Breadcrumbs.add(key!!)
        } catch (e: Exception) {
        }
    }

    private val itemPersister: DiskPersister by lazy {
        FlipboardManager.instance.appContext.cacheDir.let { parent ->
            val itemCacheFolder = File(parent, "item-cache")
            // The `mkdir` result is ignored, so an already existing folder is simply reused.
            itemCacheFolder.mkdir()
            DiskPersister(itemCacheFolder, JsonSerializer())
        }
    }

    private val sidebarPersister: DiskPersister by lazy {
        FlipboardManager.instance.appContext.cacheDir.let { parent ->
            val itemCacheFolder = File(parent, "sidebar-cache")
            itemCacheFolder.mkdir()
            DiskPersister(itemCacheFolder, JsonSerializer())
        }
    }

    private val metaPersister: DiskPersister by lazy {
        FlipboardManager.instance.appContext.cacheDir.let { parent ->
            val itemCacheFolder = File(parent, "meta-cache")
            itemCacheFolder.mkdir()
            DiskPersister(itemCacheFolder, JsonSerializer())
        }
    }

    @JvmStatic
    fun readItemsFromDisk(key: String?): List<FeedItem> {
        addBreadcrumb("ItemCache:readItemsFromDisk")
        val type = object : JsonTypeToken<ArrayList<FeedItem>>() {}.type
        val items: List<FeedItem>? = if (key != null) {
            itemPersister.read<List<FeedItem>>(key, type)
        } else {
            null
        }
        // A null key and a key with no stored entry both produce an empty list.
        return items ?: emptyList()
    }

    fun readMeta(section: Section): Section.Meta? {
        // Unlike the list readers, this passes a missing entry back to the caller as null.
        return metaPersister.read(section.remoteId, Section.Meta::class.java)
    }

}
