package flipboard.app.firstlaunch

import android.content.Context
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import java.util.concurrent.atomic.AtomicReference

/**
 * What the first-launch flow has gathered so far: the sign-up method and the section it started
 * from (reported once with the activation event), the first-launch configuration, and which
 * onboarding screens the user has seen.
 */
object FirstLaunchState {

    /** Sign-up method to report with the activation event; cleared once reported. */
    var method: String? = null

    /** Section the user came from before signing in; cleared once reported. */
    var pendingSectionId: String? = null
    /**
     * Where pendingSectionId came from.
     */
    var pendingSectionSource: String? = null

    /** The first-launch configuration of the server, once loaded. */
    val configHolder = AtomicReference<ConfigFirstLaunch?>()

    /** The install referral's link, once the referrer broadcast has had it lengthened. */
    val referralResponse = AtomicReference<LengthenURLResponse?>()

    /** Null while the install referral is being looked up; then true, or false when it failed. */
    @Volatile
    var referralResolved: Boolean? = null
        /**
         * Set only through complete and fail.
         */
        private set

    /** Why the install referral could not be looked up. */
    @Volatile
    var referralError: Throwable? = null
        private set

    /**
     * Stores the lengthened referral link; the atomic reference makes it visible to readers on any
     * thread.
     */
    @JvmStatic
    fun setResponse(response: LengthenURLResponse) {
        referralResponse.set(response)
    }

    /** The install referral has been looked up. */
    @JvmStatic
    fun complete() {
        referralResolved = true
    }

    /** The install referral could not be looked up, so no launch code should wait for it. */
    @JvmStatic
    fun fail(error: Throwable) {
        // The error is set before the flag, so a reader that sees false also finds the error; both
        // are volatile.
        referralError = error
        referralResolved = false
    }

    @JvmStatic
    fun setOnboardingComplete(complete: Boolean) {
        // Kept in the app's shared preferences, unlike the seen screens, which have their own
        // file.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("onboarding_complete", complete).apply()
    }

    /** Remembers that an onboarding screen was shown, so its one-time hints are not shown again. */
    @JvmStatic
    fun markScreenSeen(context: Context, screen: String) {
        // One key per screen, e.g. "seen_topics" for the screen "topics".
        context.getSharedPreferences("first_launch_state", Context.MODE_PRIVATE)
            .edit().putBoolean("seen_$screen", true).apply()
    }
}
