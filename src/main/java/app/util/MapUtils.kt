package app.util

import com.google.gson.GsonBuilder
import java.io.File

/**
 * Typed reads from loosely typed maps (parsed JSON), and small value helpers.
 */
object MapUtils {

    /** The value under the key when it is a map, else null. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, Any?>?, key: String): Map<String, Any?>? = map?.get(key) as? Map<String, Any?>

    /** The value under the key as a boolean: a Boolean, a number (non-zero is true) or the text "true"/"false". */
    @JvmStatic
    fun getBoolean(map: Map<String, Any?>?, key: String, defaultValue: Boolean): Boolean {
        // Text counts only when it is exactly "true" or "false", case included. A number is cut to
        // an Int first, so 0.9 is false.
        return when (val value = map?.get(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.toBooleanStrictOrNull() ?: defaultValue
            else -> defaultValue
        }
    }

    /** The entries whose keys start with [prefix], under their keys without it. */
    @JvmStatic
    fun subMap(map: Map<String, Any?>?, prefix: String): Map<String, Any?> =
        map.orEmpty().filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }

    /** The value under the key as text (numbers and booleans written out), or the default. */
    @JvmStatic
    fun getString(map: Map<String, Any?>?, key: String, defaultValue: String?): String? {
        // Nested maps and lists are not turned into text; they give the default.
        return when (val value = map?.get(key)) {
            // A key that holds null counts the same as a missing key.
            null -> defaultValue
            is String -> value
            is Number, is Boolean -> value.toString()
            else -> defaultValue
        }
    }

    /** The SHA-256 digest of the text (UTF-8) in lower-case hex. */
    @JvmStatic
    fun hash(value: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** Whether the text is null or empty. */
    @JvmStatic
    fun isEmpty(text: CharSequence?): Boolean = text.isNullOrEmpty()

    /**
     * For example, clamp(1.5, 0, 1) is 1. When min is above max the result is min, and a NaN value
     * stays NaN.
     */
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = Math.max(min, Math.min(max, value))

    /** The items as a list, in their order. */
    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()

    /** The object written out as indented JSON, or null when it cannot be. */
    @JvmStatic
    fun toJsonString(data: Any?): String? = try {
        // NaN and infinite floats are written as they are instead of failing, and characters such
        // as < and = stay unescaped.
        GsonBuilder().serializeSpecialFloatingPointValues().setPrettyPrinting().disableHtmlEscaping().create().toJson(data)
    } catch (e: RuntimeException) {
        null
    }

    /** Deletes everything inside the directory; the directory itself stays. */
    @JvmStatic
    fun clearDirectory(dir: File?) {
        // Null, a missing directory and a plain file all do nothing, because listFiles gives null
        // for them.
        dir?.listFiles()?.forEach { it.deleteRecursively() }
    }
}
