package app.util

import flipboard.service.FlipboardManager

/**
 * How the app starts: whether the network is usable from the start, or only once the app says it
 * is in use (the "start_network_paused" setting).
 */
object StartupConfig {
    /**
     * The setting names a pause, so the network is active unless the setting is true.
     */
    @JvmStatic
    fun isNetworkActiveOnStart(): Boolean =
            !FlipboardManager.instance.sharedPreferences.getBoolean("start_network_paused", false)
}
