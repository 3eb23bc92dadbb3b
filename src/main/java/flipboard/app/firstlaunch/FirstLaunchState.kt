package flipboard.app.firstlaunch

import android.content.Context
import flipboard.model.ConfigFirstLaunch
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
    var pendingSectionSource: String? = null

    /** The first-launch configuration of the server, once loaded. */
    val configHolder = AtomicReference<ConfigFirstLaunch?>()

    @JvmStatic
    fun setOnboardingComplete(complete: Boolean) {
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("onboarding_complete", complete).apply()
    }

    /** Remembers that an onboarding screen was shown, so its one-time hints are not shown again. */
    @JvmStatic
    fun markScreenSeen(context: Context, screen: String) {
        context.getSharedPreferences("first_launch_state", Context.MODE_PRIVATE)
            .edit().putBoolean("seen_$screen", true).apply()
    }
}
