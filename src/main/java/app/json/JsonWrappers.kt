package app.json

/**
 * Turns what the JSON readers hand out into plain collections.
 */
object JsonWrappers {

    /** The remaining objects of [iterator] as a list; null when there is nothing to read from. */
    @JvmStatic
    fun <T> toList(iterator: Iterator<T>?): List<T>? = iterator?.asSequence()?.toList()
}
