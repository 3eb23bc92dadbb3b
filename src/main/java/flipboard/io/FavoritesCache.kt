package flipboard.io

import flipboard.json.JsonUtils
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.io.File

/**
 * The user's favorites (the sections of the home) as last fetched, kept in a file so the count and
 * the list are known before the next fetch.
 */
object FavoritesCache {
    private var cached: List<Section>? = null

    private fun file(): File = File(FlipboardManager.instance.appContext.filesDir, "favorites.json")

    @Synchronized
    fun sections(): List<Section> {
        cached?.let { return it }
        val file = file()
        val loaded = if (file.exists()) {
            JsonUtils.fromJson(file.readText(), Array<TocSection>::class.java)?.map { Section(it) } ?: emptyList()
        } else {
            emptyList()
        }
        cached = loaded
        return loaded
    }

    @Synchronized
    fun store(sections: List<Section>) {
        cached = sections
        file().writeText(JsonUtils.toJson(sections.map { it.tocSection }))
    }

    fun favoriteCount(): Int = sections().size
}
