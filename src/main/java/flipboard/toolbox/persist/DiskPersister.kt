package flipboard.toolbox.persist

import flipboard.json.JsonSerializer
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Type
import java.net.URLEncoder

/**
 * Keeps objects in files of [folder], one file a key, written and read with [serializer]. A key
 * that cannot be read (missing, or not parsing) reads as null.
 */
class DiskPersister(private val folder: File, private val serializer: JsonSerializer) {

    /** Keys are section ids and the like; they are encoded into safe file names. */
    private fun file(key: String): File = File(folder, URLEncoder.encode(key, "UTF-8"))

    /** Replaces what is kept under [key] with [value]; the old file stays when writing fails. */
    @Synchronized
    fun write(key: String, value: Any?) {
        // Called on every write, so a folder removed since the last write is made again.
        folder.mkdirs()
        val target = file(key)
        // Written to a side file first, so a failed or partial write never replaces the kept file.
        val temp = File(folder, target.name + ".tmp")
        try {
            FileOutputStream(temp).use { serializer.write(value, it) }
            // When the rename fails, the side file is dropped and the old value stays.
            if (!temp.renameTo(target)) {
                temp.delete()
            }
        } catch (e: IOException) {
            temp.delete()
        }
    }

    @Synchronized
    fun <T> read(key: String, type: Type): T? {
        val source = file(key)
        // A missing file returns null without opening anything.
        if (!source.exists()) return null
        return try {
            FileInputStream(source).use { serializer.read<T>(it, type) }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Same as the Type overload, since a Class is a Type.
     */
    fun <T> read(key: String, type: Class<T>): T? = read<T>(key, type as Type)

    @Synchronized
    fun remove(key: String) {
        file(key).delete()
    }

    /** Forgets every key. */
    @Synchronized
    fun clear() {
        // listFiles is null when the folder does not exist, and then there is nothing to clear.
        folder.listFiles()?.forEach { it.delete() }
    }
}
