package flipboard.service

import flipboard.model.FeedItem
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object FeedItemCache {
    /**
     * Weak keys and weakly held items let entries vanish once an item is no longer referenced (an
     * item holds its own ID, so a strongly held item would keep its key); 200 is only the initial
     * capacity.
     */
    private val cache = WeakHashMap<String?, WeakReference<FeedItem>?>(200)

    fun getCachedItem(itemId: String): FeedItem? {
        return cache[itemId]?.get()
    }

    fun cacheItem(item: FeedItem): FeedItem? {
        // Returns the item previously cached under the same ID, or null if there was none.
        return cache.put(item.id, WeakReference(item))?.get()
    }
}
