package flipboard.util

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * The last steps the app went through, kept so an error report can say what led up to it.
 */
object Breadcrumbs {
    private const val MAX = 32
    private val crumbs = ArrayDeque<String>()

    @JvmStatic
    @Synchronized
    fun add(crumb: String) {
        // Once there are 32 entries the oldest one goes, so the trail never holds more than MAX.
        if (crumbs.size == MAX) crumbs.removeFirst()
        // Stamped with the local time of day, to the millisecond.
        crumbs.addLast(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + crumb)
    }

    /** The steps, oldest first, one a line. */
    @Synchronized
    fun trail(): String = crumbs.joinToString("\n")
}
