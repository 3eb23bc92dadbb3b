/*
 * Writes each message to the Android debug log when the wrapped Logger is enabled; loggers other
 * than the main one get their name appended to the shared tag.
 */
package flipboard.service

import android.util.Log
import flipboard.util.Logger

internal class DebugLogger(private val logger: Logger) : (String) -> Unit {
    override fun invoke(message: String) {
        if (logger.isEnabled) {
            val tag =
                if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name
            Log.d(tag, message)
        }
    }
}
