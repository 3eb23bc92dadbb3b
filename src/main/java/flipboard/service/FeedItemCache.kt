package flipboard.service

import flipboard.model.FeedItem
import java.util.WeakHashMap

object FeedItemCache {
    /**
     * Weak keys let entries vanish once an ID string is no longer referenced; 200 is only the
     * initial capacity.
     */
    private val cache = WeakHashMap<String?, FeedItem?>(200)

    fun getCachedItem(itemId: String): FeedItem? {
        return cache[itemId]
    }

    fun cacheItem(item: FeedItem): FeedItem? {
        // Returns the item previously cached under the same ID, or null if there was none.
        return cache.put(item.id, item)
    }
}
