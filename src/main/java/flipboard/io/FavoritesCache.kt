package flipboard.io

import app.cache.lru.FilePersister
import app.cache.lru.PersistingCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.io.File

/**
 * The user's favorites (the sections of the home) as last fetched, kept in a file so the count and
 * the list are known before the next fetch.
 */
object FavoritesCache {
    /** The form the favorites are kept in; a list kept in another form is not read. */
    private const val VERSION = 1
    private const val KEY = "favorites"

    /**
     * Null until the first read or store. After that, sections() never reads the file again, so
     * only store() changes what it returns.
     */
    private var cached: List<Section>? = null

    /** Kept in memory and written to the "favorites" folder of the app's files. */
    private val persisted: PersistingCache by lazy {
        PersistingCache(FilePersister(File(FlipboardManager.instance.appContext.filesDir, "favorites")))
    }

    @Synchronized
    fun sections(): List<Section> {
        cached?.let { return it }
        // A kept list of another version is dropped, and the favorites read as empty until the
        // next store.
        val kept = persisted.getByClass(KEY, FavoritesWithVersion::class.java)?.takeIf { it.version == VERSION }
        val loaded = kept?.value?.map { Section(it) } ?: emptyList()
        cached = loaded
        return loaded
    }

    @Synchronized
    fun store(sections: List<Section>) {
        cached = sections
        persisted.store(KEY, FavoritesWithVersion(sections.map { it.tocSection }, VERSION))
    }

    fun favoriteCount(): Int = sections().size
}
