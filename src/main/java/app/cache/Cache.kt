package app.cache

import java.lang.reflect.Type

/**
 * Objects kept under string keys, read back as the class or generic type they were stored as.
 */
interface Cache {
    /**
     * For a generic type read it back with getByType: a Class carries no type arguments.
     */
    fun store(key: String, `object`: Any)

    fun remove(key: String)

    /** Forgets every key. */
    fun clear()

    /** The object under [key] as [type]; null when there is none. */
    fun <T> getByClass(key: String, type: Class<T>): T?

    fun <T> getByType(key: String, type: Type): T?
}
