package flipboard.service

import android.app.Activity

/**
 * Notes the use of the app's home screens: a resumed home puts the network back in use and counts
 * as a use of the app (the times kept in "active_user_key_app_launches").
 */
object ActivityTracker {
    private const val KEY_APP_LAUNCHES = "active_user_key_app_launches"

    @JvmStatic
    fun onResume(activity: Activity) {
        val manager = FlipboardManager.instance
        manager.networkManager.resume()
        val prefs = manager.sharedPreferences
        val launches = prefs.getStringSet(KEY_APP_LAUNCHES, null)?.toMutableSet() ?: mutableSetOf()
        launches.add(System.currentTimeMillis().toString())
        prefs.edit().putStringSet(KEY_APP_LAUNCHES, launches).apply()
    }
}
