/*
 * Decides from stored preferences whether the user counts as happy. The checks are enough days
 * since the last recorded crash, enough item opens since then, an own locale when the config
 * demands it, and enough recent app launches. recordAppLaunch, markLastCrash and onItemOpened
 * write the values that isHappyUser reads, with thresholds taken from ServiceConfig.current. A
 * separate in-memory prompted flag is set and consumed under the object's lock.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.text.format.DateUtils
import core.toolbox.readStringSet
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.ServiceConfig

/**
 * Tracks the time of the last crash, the number of detail views since the last crash
 * and the recent app launches to decide whether the user is a happy user.
 */
object HappyUserTracker {
    /**
     * Held only in memory, so it starts as false in each process, and both accessors synchronize
     * on the object.
     */
    private var happyUserPrompted = false

    @JvmStatic
    @Synchronized
    fun setHappyUserPrompted(prompted: Boolean) {
        HappyUserTracker.happyUserPrompted = prompted
    }

    private fun countRecentAppLaunches(): Int {
        // A missing launch set counts as zero; entries are pruned only when recordAppLaunch runs.
        return GlobalPrefs.getGlobalSharedPrefs().readStringSet("active_user_key_app_launches")?.size ?: 0
    }

    @JvmStatic
    fun isHappyUser(): Boolean {
        val gPrefs = FlipboardManager.instance.sharedPreferences
        val config = ServiceConfig.current
        var lastCrash = gPrefs.getLong("happy_user_key_last_crash", 0L)
        // No crash recorded yet: start counting from now
        if (lastCrash == 0L) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.sharedPreferences.edit().putLong("happy_user_key_last_crash", lastCrash).apply()
        }

        // All four conditions must hold. With a three-day minimum, the first call stores the
        // current time as the crash time, so the day test fails for three days.
        return (System.currentTimeMillis() - lastCrash >= config.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS
                && gPrefs.getInt("happy_user_key_detail_views_since_last_crash", 0) >= config.happyUserMinimumDetailViewsSinceLastCrash
                && (!config.happyUserHasOwnLocale || LocaleHelper.hasOwnLocale())
                && countRecentAppLaunches() >= config.activeUserMinimumAppUsesLastPeriod)
    }

    @JvmStatic
    fun recordAppLaunch() {
        val appLaunches = GlobalPrefs.getGlobalSharedPrefs().readStringSet("active_user_key_app_launches") ?: emptySet()
        val settings = ServiceConfig.current
        // With a seven-day period, a launch from eight days ago is dropped and one from two days
        // ago is kept before the current time is added. A non-numeric entry makes toLong throw.
        val newAppLaunches = appLaunches
                .map { it.toLong() }
                .filter {
                    // Filter out app launches that are older than the threshold
                    System.currentTimeMillis() - it < settings.activeUserMinimumAppUsesPeriod * DateUtils.DAY_IN_MILLIS
                }
                .map { it.toString() }
                .toMutableSet()
        newAppLaunches.add(System.currentTimeMillis().toString())
        FlipboardManager.instance.sharedPreferences.edit().putStringSet("active_user_key_app_launches", newAppLaunches).apply()
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun markLastCrash() {
        // commit writes synchronously, unlike apply elsewhere, so the crash time is stored before
        // the call returns. Removing the count resets detail views to zero.
        FlipboardManager.instance.sharedPreferences.edit()
                .putLong("happy_user_key_last_crash", System.currentTimeMillis())
                .remove("happy_user_key_detail_views_since_last_crash")
                .commit()
    }

    @JvmStatic
    fun onItemOpened() {
        // The count starts from 0 when absent, and markLastCrash clears it.
        FlipboardManager.instance.sharedPreferences.edit()
                .putInt("happy_user_key_detail_views_since_last_crash", FlipboardManager.instance.sharedPreferences
                        .getInt("happy_user_key_detail_views_since_last_crash", 0) + 1)
                .apply()
    }

    // Returns the current prompted flag and resets it to false.
    @JvmStatic
    @Synchronized
    fun consumeHappyUserPrompted(): Boolean {
        val prompted = happyUserPrompted
        happyUserPrompted = false
        return prompted
    }
}
