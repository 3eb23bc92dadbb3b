package flipboard.util

import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity

/**
 * Short messages shown at the bottom of a screen.
 */
object UiHelper {

    /**
     * Shows the message [textId] over [view] for [duration] (a Snackbar length), unless the screen is
     * already going away.
     */
    @JvmStatic
    fun showSnackbar(view: View, activity: FlipboardActivity, textId: Int, duration: Int) {
        // On a screen that is no longer running, the message is dropped, not queued.
        if (activity.isRunning()) {
            Snackbar.make(view, textId, duration).show()
        }
    }
}
