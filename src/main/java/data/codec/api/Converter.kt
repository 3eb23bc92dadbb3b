package data.codec.api

/**
 * Turns objects into JSON text and back.
 */
interface Converter {
    /**
     * The object passed in may be null, and the text that comes back may be null.
     */
    fun <T> toJson(`object`: T?): String?

    /** The object of [tClass] the text stands for; null when it does not parse as one. */
    fun <T> fromJson(json: String, tClass: Class<T>): T?
}
