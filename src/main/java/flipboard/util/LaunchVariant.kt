package flipboard.util

import flipboard.service.FlipboardManager

/**
 * The first-launch variant the flows recorded for this user (0 when none), kept across launches.
 */
object LaunchVariant {
    private const val KEY = "launch_variant"

    @JvmStatic
    fun current(): Int = FlipboardManager.instance.sharedPreferences.getInt(KEY, 0)

    @JvmStatic
    fun setVariant(variant: Int) {
        // apply writes in the background, but a current() call made right after already reads the
        // new value.
        FlipboardManager.instance.sharedPreferences.edit().putInt(KEY, variant).apply()
    }
}
