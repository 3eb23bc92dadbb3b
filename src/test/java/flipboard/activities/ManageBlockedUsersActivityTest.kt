/*
 * Opens the blocked-users screen from its settings row and drives its list and its toolbar save
 * against the test server. The seeded user starts with one blocked user, id 1003. Clicking that
 * row toggles the block, and saving sends the change. The screen closes once the server accepts
 * the change. When the server is stopped, it shows a failure toast and stays open. A contrast
 * check requires the name to stay readable on the row's background in both states.
 */
package flipboard.activities

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ManageBlockedUsersActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Reads the block list from the server through the app's network client and keeps only the
     * user ids.
     */
    private fun blockedOnServer() = FlipboardManager.instance.flapClient.network.blocks("flipboard").blockingFirst().items.map { it.userID }

    /** Opens the blocked users from the settings' row, as the profile's settings button leads there. */
    private fun openFromSettings(): ManageBlockedUsersActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The test scans the list's direct children for the row whose only text is the Blocked
        // users label.
        val list = settings.findViewById<ViewGroup>(R.id.settings_list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it) == listOf("Blocked users") }.performClick()
        return Robolectric.buildActivity(ManageBlockedUsersActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    @Test
    fun theBlockedUsersAreListedAndOneUncheckedIsUnblockedOnSave() {
        // The seeded state is checked first, so the empty list at the end is due to this test's
        // save.
        assertEquals(listOf("1003"), blockedOnServer())
        val screen = openFromSettings()
        val list = screen.findViewById<ListView>(R.id.blocked_list)
        // Waits for both the adapter and a laid-out row, because the click below needs the row's
        // view.
        signedIn.settle { list.adapter.count == 1 && list.childCount == 1 }
        assertTrue(texts(list).contains("Larry Loud"))
        // Clicking the row unchecks the blocked user, which gives the save item a change to send.
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        val toolbar = screen.findViewById<flipboard.gui.actionbar.FLToolbar>(R.id.toolbar)
        // Save is only triggered once its menu item is visible.
        signedIn.settle { toolbar.menu.findItem(R.id.save)?.isVisible == true }
        toolbar.menu.performIdentifierAction(R.id.save, 0)
        signedIn.settle { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertEquals(emptyList<String>(), blockedOnServer())
    }

    @Test
    fun anUnblockTheServerDoesNotTakeLeavesTheScreenOpen() {
        val screen = openFromSettings()
        val list = screen.findViewById<ListView>(R.id.blocked_list)
        signedIn.settle { list.adapter.count == 1 && list.childCount == 1 }
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        // Stopping the server makes the unblock request fail.
        signedIn.flap.server.stop()
        screen.findViewById<flipboard.gui.actionbar.FLToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.save, 0)
        signedIn.settle { ShadowToast.getLatestToast() != null }
        // The toast's view is a TextView here, and its text must be the upload-failed title.
        assertEquals(screen.getString(R.string.compose_upload_failed_title), (ShadowToast.getLatestToast().view as android.widget.TextView).text.toString())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun theScreenIsTitledAndItsNamesAreReadableWhetherStillBlockedOrNot() {
        val screen = openFromSettings()
        assertEquals("Blocked users", screen.findViewById<flipboard.gui.actionbar.FLToolbar>(R.id.toolbar).title)
        val list = screen.findViewById<ListView>(R.id.blocked_list)
        signedIn.settle { list.adapter.count == 1 && list.childCount == 1 }
        val row = list.getChildAt(0)
        val name = row.findViewById<TextView>(R.id.title).currentTextColor
        // Composites the row background over white, so a translucent color is judged as it
        // appears. current selects the drawable active in the row's present state.
        val shade = { ColorUtils.compositeColors((row.background.current as ColorDrawable).color, Color.WHITE) }
        val blocked = shade()
        list.performItemClick(row, 0, list.adapter.getItemId(0))
        // Toggling the row must change its shade, so the contrast check covers two distinct
        // backgrounds.
        assertNotEquals(blocked, shade())
        // 4.5:1 is the WCAG AA minimum contrast ratio for normal-size text.
        listOf(blocked, shade()).forEach { assertTrue(ColorUtils.calculateContrast(name, it) >= 4.5) }
    }
}
