/*
 * On an OutOfMemoryError, first clears ImageLoader's memory cache and then reports the error to
 * ErrorReporter; the error is not rethrown.
 */
package flipboard.service

import flipboard.util.ErrorReporter
import flipboard.util.ImageLoader

internal object OutOfMemoryHandler : (OutOfMemoryError) -> Unit {
    fun reportOutOfMemory(e: OutOfMemoryError) {
        ImageLoader.clearMemoryCache()
        ErrorReporter.report(e, "Trying to avoid crash")
    }

    override fun invoke(e: OutOfMemoryError) {
        reportOutOfMemory(e)
    }
}
