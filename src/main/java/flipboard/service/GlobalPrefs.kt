/*
 * Lazily opens two private SharedPreferences files, one for app-wide settings and one for user
 * settings, through the FlipboardManager app context on first use, then keeps returning that same
 * instance.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

object GlobalPrefs {
// Lazily created shared preferences
private val globalPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}

private val globalUserPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("user_settings", Context.MODE_PRIVATE)
}

    @JvmStatic
    fun getGlobalSharedPrefs(): SharedPreferences = globalPrefs

    @JvmStatic
    fun getGlobalUserSharedPrefs(): SharedPreferences = globalUserPrefs
}
