/*
 * Reaches LogOutActivity from the settings' Sign out row, answers its confirmation dialog with one
 * button, and then checks the result code, the account and what the next launch does. Confirming
 * must clear the account and relaunch LaunchActivity, which then acts as on a first launch.
 * Cancelling must finish with RESULT_CANCELED and keep the seeded account.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import flipboard.SignedInRule
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogOutActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** Opens the log-out screen from the settings' Sign out row and taps the [button] of its confirmation. */
    private fun logOut(button: Int): LogOutActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // findViewsWithText fills the list with views whose text matches. single() then requires
        // exactly one Sign out row.
        val rows = ArrayList<View>().also { settings.window.decorView.findViewsWithText(it, "Sign out", View.FIND_VIEWS_WITH_TEXT) }
        rows.single().performClick()
        val logOut = Robolectric.buildActivity(LogOutActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Idling the main looper lets the screen show its dialog before the latest dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Idling again runs what the button triggered, such as finishing and starting the
        // relaunch, before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle()
        return logOut
    }

    @Test
    fun aConfirmedLogOutSignsTheUserOutAndTheNextLaunchIsTheFirstLaunch() {
        val logOut = logOut(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Activity.RESULT_OK, shadowOf(logOut).resultCode)
        assertFalse(FlipboardManager.instance.user.hasAccount())
        val relaunch = shadowOf(logOut).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, relaunch.component!!.className)
        // Replays the relaunch intent to show that the signed-out state makes LaunchActivity open
        // the topic picker.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, relaunch).setup().get()
        assertEquals(TopicPickerActivity::class.java.name, shadowOf(launch).nextStartedActivity.component!!.className)
    }

    @Test
    fun aCancelledLogOutLeavesTheUserSignedIn() {
        val logOut = logOut(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(logOut.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(logOut).resultCode)
        // The account's email must still equal the address the server was seeded with.
        assertEquals(signedIn.flap.server.seededUserEmail, FlipboardManager.instance.user.getAccount("flipboard")?.userService?.email)
        assertFalse(FlipboardManager.instance.isFirstLaunch)
    }
}
