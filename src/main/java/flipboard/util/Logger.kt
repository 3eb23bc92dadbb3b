package flipboard.util

import android.util.Log

/**
 * A named logger writing to android.util.Log under the shared [tag]; messages of [main] carry the
 * bare tag, the others "tag: name". A logger writes only while [isEnabled].
 */
class Logger private constructor(val name: String) {

    /** Starts on when the shared tag is loggable at debug level; can be switched at run time. */
    var isEnabled: Boolean = Log.isLoggable(tag, Log.DEBUG)

    /**
     * Checked by identity: only the shared main instance gets the bare tag, and another logger
     * named "main" still gets "tag: main".
     */
    private val logTag: String
        get() = if (this === main) tag else "$tag: $name"

    /** Formats with String.format when arguments are given. */
    private fun format(format: String, args: Array<out Any?>): String =
        if (args.isEmpty()) format else String.format(format, *args)

    fun d(message: String) {
        if (isEnabled) Log.d(logTag, message)
    }

    fun d(t: Throwable?, message: String) {
        if (isEnabled) Log.d(logTag, message, t)
    }

    fun e(t: Throwable?, message: String) {
        if (isEnabled) Log.e(logTag, message, t)
    }

    /**
     * The message lambda runs only while enabled, so no string is built otherwise.
     */
    fun w(message: () -> String, t: Throwable?) {
        if (isEnabled) Log.w(logTag, message(), t)
    }

    fun w(message: String, t: Throwable? = null) {
        if (isEnabled) Log.w(logTag, message, t)
    }

    /**
     * Formats only while enabled; without arguments the text is logged as it is, so a "%" needs no
     * escaping.
     */
    fun debug(format: String, vararg args: Any?) {
        if (isEnabled) Log.d(logTag, format(format, args))
    }

    fun info(format: String, vararg args: Any?) {
        if (isEnabled) Log.i(logTag, format(format, args))
    }

    fun warning(format: String, vararg args: Any?) {
        if (isEnabled) Log.w(logTag, format(format, args))
    }

    fun error(format: String, vararg args: Any?) {
        if (isEnabled) Log.e(logTag, format(format, args))
    }

    /** Logs a caught [t] with its stack trace. */
    fun error(t: Throwable) {
        if (isEnabled) Log.e(logTag, t.toString(), t)
    }

    companion object {
        /**
         * Kept short: isLoggable rejects tags longer than 23 characters on older Android.
         */
        const val tag = "flipboard"

        @JvmField
        val main = Logger("main")

        /**
         * Each call makes a new logger, enabled by the same debug check.
         */
        @JvmStatic
        fun create(name: String): Logger = Logger(name)
    }
}
