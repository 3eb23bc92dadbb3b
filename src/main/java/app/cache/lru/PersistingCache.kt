package app.cache.lru

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

/**
 * LruCache contains elements that are persisted.
 */
class PersistingCache(val persister: Persister, size: Int = 10) : Persister {

  /**
   * Memory layer in front of the persister; with the default sizeOf, size counts entries, so ten
   * keys by default.
   */
  private val memoryCache = LruCache<String, Any>(size)

  /**
   * Values stored but not yet written out; remove and clear drop them, so a write that runs later
   * cannot bring a removed value back.
   */
  private val pendingWrites = HashMap<String, Any>()

  @Synchronized
  override fun store(key: String, `object`: Any) {
    memoryCache.put(key, `object`)
    pendingWrites[key] = `object`
    // Memory is updated synchronously and the persister on a background thread, so a read right
    // after store sees the new value from memory even before it is written out.
    object : AsyncTask<Void, Void, Void>() {
      override fun doInBackground(vararg params: Void): Void? {
        synchronized(this@PersistingCache) {
          if (pendingWrites.remove(key, `object`)) {
            persister.store(key, `object`)
          }
        }
        return null
      }
    }.execute()  // TODO: use proper Executor instead of Android's AsyncTask?
  }

  /**
   * Both layers are emptied so a later read cannot fall back to a stale persisted copy.
   */
  @Synchronized
  override fun clear() {
    memoryCache.evictAll()
    pendingWrites.clear()
    persister.clear()
  }

  @Synchronized
  override fun remove(key: String) {
    memoryCache.remove(key)
    pendingWrites.remove(key)
    persister.remove(key)
  }

  /**
   * Memory is checked first, then the persister; any hit is put back into memory so it becomes
   * most recently used. The cast is unchecked, so a key stored with one type and read with another
   * fails only at the caller.
   */
  override fun <T> getByClass(key: String, type: Class<T>): T? {
    var cachedObject: T? = memoryCache.get(key) as T?
    if (cachedObject == null) {
      cachedObject = persister.getByClass(key, type)
    }
    if (cachedObject != null) {
      // TODO: consider making class/type part of the composite key.
      memoryCache.put(key, cachedObject)
    }

    return cachedObject
  }

  override fun <T> getByType(key: String, type: Type): T? {
    var cachedObject: T? = memoryCache.get(key) as T?
    if (cachedObject == null) {
      cachedObject = persister.getByType(key, type)
    }
    if (cachedObject != null) {
      // TODO: consider making class/type part of the composite key.
      memoryCache.put(key, cachedObject)
    }

    return cachedObject
  }

  /**
   * Only persisted entries are reported; a value still being written in the background may be
   * missing.
   */
  override fun dump(): Map<String, Any> {
    return persister.dump()
  }
}
