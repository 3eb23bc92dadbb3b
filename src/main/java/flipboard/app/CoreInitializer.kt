package flipboard.app

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * Brings up the app's core (the [FlipboardManager] and what it owns). Safe to call from any entry
 * point: only the first call does the work.
 */
object CoreInitializer {
    @JvmStatic
    fun initialize(context: Context) {
        FlipboardManager.create(context.applicationContext)
    }
}
