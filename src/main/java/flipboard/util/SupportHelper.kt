package flipboard.util

import android.app.Activity
import flipboard.app.R

/** The app's help pages. */
object SupportHelper {
    /** Opens the help pages in the browser. */
    @JvmStatic
    fun openHelp(activity: Activity) {
        // The title and the address both come from string resources.
        IntentUtil.openWebPage(activity, activity.getString(R.string.help_button), activity.getString(R.string.support_help_url), "help")
    }
}
