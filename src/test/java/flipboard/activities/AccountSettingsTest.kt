/*
 * Tests the read-later sign-out screen and the screen-saver settings with the seeded user signed
 * in. openReadLaterSignOut logs the user in to the read-later service through the API client,
 * stores the services on the user, opens the sign-out screen for that account and taps sign out,
 * which leaves a confirm dialog. The sign-out tests then confirm or cancel that dialog; the last
 * test picks a fetch mode and checks the setting and the row that shows it.
 */
package flipboard.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Runs the main looper's due tasks, without moving the clock, so dialogs and clicks take
     * effect.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs the user in to the read-later service at the server, as its login screen does, and opens its sign-out screen. */
    private fun openReadLaterSignOut(): ReadLaterSignOutActivity {
        // blockingFirst waits on the test thread for the server's answer; setServices stores the
        // returned service lists on the user, as the login screen would.
        val info = FlipboardManager.instance.flapClient.network.loginService("readitlater", "reader", "later-pass").blockingFirst()
        FlipboardManager.instance.user.setServices(info.myServices, info.myReadLaterServices)
        val intent = Intent(RuntimeEnvironment.getApplication(), ReadLaterSignOutActivity::class.java)
                .putExtra("account_id", "readitlater")
                .putExtra("account_name", "Read It Later")
                .putExtra("account_username", "reader")
        val screen = Robolectric.buildActivity(ReadLaterSignOutActivity::class.java, intent).setup().get()
        assertEquals("reader", screen.findViewById<TextView>(R.id.read_later_username).text.toString())
        // The idle after the click lets the confirm dialog show before the caller reads it as the
        // latest dialog.
        screen.findViewById<View>(R.id.read_later_sign_out).performClick()
        idle()
        return screen
    }

    @Test
    fun aConfirmedReadLaterSignOutLogsTheServiceOut() {
        val screen = openReadLaterSignOut()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // texts gives shown texts in view order: title, message, then the two buttons.
        assertEquals(listOf("Sign out of reader?", "Sections of reader will no longer be shown on this device.", "Cancel", "Sign out"),
                texts(confirm.window!!.decorView))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(screen.isFinishing)
        assertEquals(10, shadowOf(screen).resultCode)
        // The user's read-later service is cleared asynchronously after the screen closes, so it
        // is polled.
        signedIn.settle { FlipboardManager.instance.user.readLaterService == null }
        assertNull(FlipboardManager.instance.user.readLaterService)
    }

    @Test
    fun aCancelledReadLaterSignOutKeepsTheService() {
        val screen = openReadLaterSignOut()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(screen.isFinishing)
        // Cancel keeps the dialog's screen open and leaves the service on the user.
        assertEquals("readitlater", FlipboardManager.instance.user.readLaterService)
    }

    @Test
    fun theDaydreamSettingsStoreTheFetchModePicked() {
        val settings = Robolectric.buildActivity(FlipboardDreamSettings::class.java).setup().get()
        val list = settings.findViewById<ListView>(R.id.settings_listview)
        // Position 1 of the settings list is the fetch-mode row, which opens the choices dialog.
        list.performItemClick(null, 1, 1)
        idle()
        val choices = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("On Wi-Fi only", "Always", "Never"), texts(choices.listView))
        // Position 1 among the choices is "Always", stored under the enum name ALWAYS.
        choices.listView.performItemClick(null, 1, 1)
        idle()
        assertEquals(FlipboardDreamSettings.FetchMode.ALWAYS, FlipboardDreamSettings.getFetchMode())
        assertEquals("ALWAYS", FlipboardManager.instance.sharedPreferences.getString("daydream_fetch_items", null))
        // getView with no view to reuse builds a fresh row, so its footer shows the stored value.
        val row = list.adapter.getView(1, null, list)
        assertEquals("Always", row.findViewById<TextView>(R.id.settings_click_row_footer).text.toString())
    }
}
