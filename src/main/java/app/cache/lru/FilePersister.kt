/*
 * Keeps each key's object as a JSON file in the folder, with the key URL-encoded as the file name.
 * store writes to a ".tmp" sibling and then renames it over the target. Reads parse with the
 * shared Gson. Every method that touches the folder is synchronized on this instance.
 */
package app.cache.lru

import flipboard.json.JsonUtils
import java.io.File
import java.lang.reflect.Type
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A [Persister] keeping each object as a JSON file of [folder], named after its key. What does not
 * parse as the asked type reads as null.
 */
class FilePersister(private val folder: File) : Persister {

    /**
     * URL-encoding lets a key containing "/" or similar characters stay a single file name; dump
     * decodes it back.
     */
    private fun file(key: String): File = File(folder, URLEncoder.encode(key, "UTF-8"))

    @Synchronized
    override fun store(key: String, `object`: Any) {
        folder.mkdirs()
        val target = file(key)
        val temp = File(folder, target.name + ".tmp")
        temp.writeText(JsonUtils.toJson(`object`))
        // If the rename fails, the temp file is deleted, so no .tmp is left and the key keeps
        // whatever file it had before.
        if (!temp.renameTo(target)) {
            temp.delete()
        }
    }

    @Synchronized
    override fun remove(key: String) {
        file(key).delete()
    }

    @Synchronized
    override fun clear() {
        folder.listFiles()?.forEach { it.delete() }
    }

    override fun <T> getByClass(key: String, type: Class<T>): T? = getByType(key, type)

    @Synchronized
    override fun <T> getByType(key: String, type: Type): T? {
        val source = file(key)
        // A missing file reads as null without being parsed.
        if (!source.exists()) return null
        return JsonUtils.getGson().let { gson ->
            try {
                gson.fromJson<T>(source.readText(), type)
            } catch (e: com.google.gson.JsonParseException) {
                null
            }
        }
    }

    @Synchronized
    override fun dump(): Map<String, Any> {
        val all = LinkedHashMap<String, Any>()
        // Files still ending in .tmp are partial writes, so they are left out.
        folder.listFiles()?.filterNot { it.name.endsWith(".tmp") }?.forEach { file ->
            JsonUtils.fromJson(file.readText(), Any::class.java)?.let { all[URLDecoder.decode(file.name, "UTF-8")] = it }
        }
        return all
    }
}
