package flipboard.util

import android.util.Log

/**
 * Reports a handled error: logs it with its detail message and the breadcrumbs that led to it.
 */
object ErrorReporter {
    @JvmStatic
    @JvmOverloads
    fun report(t: Throwable, detail: String? = null) {
        val trail = Breadcrumbs.trail()
        // The breadcrumbs part is left out when the trail is empty; with no detail either, the
        // message is empty.
        val message = listOfNotNull(detail, trail.takeIf { it.isNotEmpty() }?.let { "breadcrumbs:\n$it" })
            .joinToString("\n")
        Log.e(Logger.tag, message, t)
    }
}
