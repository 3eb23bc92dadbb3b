package flipboard.service

import android.app.Activity
import flipboard.util.HappyUserTracker

/**
 * Notes the use of the app's home screens: a resumed home puts the network back in use and counts
 * as a use of the app (HappyUserTracker keeps the times).
 */
object ActivityTracker {
    @JvmStatic
    fun onResume(activity: Activity) {
        // Each call counts as a launch, including a return to a screen already open.
        FlipboardManager.instance.networkManager.resume()
        HappyUserTracker.recordAppLaunch()
    }
}
