package app.cache.lru

import app.cache.Cache

/**
 * A [Cache] that keeps its objects beyond the process, and can list what it keeps.
 */
interface Persister : Cache {
    /** Every key kept, with its object as stored (parsed JSON for a persister on disk). */
    fun dump(): Map<String, Any>
}
