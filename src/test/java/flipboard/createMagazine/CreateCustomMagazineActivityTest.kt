/*
 * Drives the magazine and board creation screen against the signed-in rule's server. Each test
 * first has the settings host start the creation screen. It then builds that started intent into a
 * live activity with open(), fills the title and description, and taps the create button. Results
 * are checked on the screen's result intent and by reading the server's magazines or boards back
 * through the app's network client. A launch call on host must come before open(), because open()
 * takes the host's next started intent.
 */
package flipboard.createMagazine

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import flipboard.SignedInRule
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.gui.board.createBoard
import flipboard.gui.board.launchCreateMagazine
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

@RunWith(RobolectricTestRunner::class)
class CreateCustomMagazineActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Built once per test instance, so every launch call and open() in a test share the same
     * settings activity and its record of started intents.
     */
    private val host by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    /**
     * nextStartedActivity pops the intent that the last launch on host made. So each open() needs
     * its own launch before it, and each intent is consumed once.
     */
    private fun open(): CreateCustomMagazineActivity =
        Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

    /**
     * An empty description is passed as "" and so clears the field.
     */
    private fun CreateCustomMagazineActivity.fill(title: String, description: String) {
        findViewById<EditText>(R.id.create_magazine_title).setText(title)
        findViewById<EditText>(R.id.create_magazine_description).setText(description)
    }

    /**
     * Blocks on the first table-of-contents response. orEmpty turns a missing magazine list into
     * an empty one, so single or any then fail on their own check rather than on null.
     */
    private fun serverMagazines() = FlipboardManager.instance.flapClient.network.getToc().blockingFirst().magazines.orEmpty()

    @Test
    fun aPrivateMagazineMadeIsTheUsersOnTheServerAndAmongTheirMagazines() {
        launchCreateMagazine(host, false, "profile")
        val screen = open()
        screen.fill("Slow travel", "Trains and ferries")
        screen.findViewById<SwitchCompat>(R.id.create_magazine_privacy_toggle).isChecked = true
        screen.findViewById<View>(R.id.create_magazine_button).performClick()
        // Creation waits on the server. The screen sets its result intent only once it is done, so
        // the server is read after that.
        signedIn.settle { shadowOf(screen).resultIntent != null }
        // single fails when no magazine or more than one carries the title, so the title must be
        // unique among the user's magazines on the server.
        val made = serverMagazines().single { it.title == "Slow travel" }
        assertEquals("Trains and ferries", made.description)
        // With the privacy toggle on, the created magazine must come back as not visible.
        assertFalse(made.isMagazineVisible)
        // The magazine must also appear in the signed-in user's local magazine list, matched by
        // remote id.
        assertTrue(FlipboardManager.instance.user.magazines.any { it.remoteid == made.remoteid })
        assertEquals(made.remoteid, shadowOf(screen).resultIntent.getStringExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_ID))
    }

    @Test
    fun aGroupMagazineMadeIsMarkedAsOne() {
        CreateCustomMagazineActivity.start(host, CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, "profile", 1338)
        val screen = open()
        screen.fill("Bakers", "")
        screen.findViewById<View>(R.id.create_magazine_button).performClick()
        signedIn.settle { shadowOf(screen).resultIntent != null }
        assertTrue(serverMagazines().any { it.title == "Bakers" })
        // The result intent flags a group magazine. The default false makes a missing extra fail
        // the check.
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_WAS_GROUP, false))
    }

    @Test
    fun aBoardIsMadeOfThePickedSources() {
        createBoard(host, false, "home_carousel", "")
        val screen = open()
        screen.fill("Getting around", "")
        val button = screen.findViewById<View>(R.id.create_magazine_button)
        // On a board, the first tap moves on to the source picker instead of creating anything.
        // The second tap, after a source is picked, creates the board.
        button.performClick()
        // Each picker row is a CheckBox. first throws if no row reads Travel.
        val picker = screen.findViewById<LinearLayout>(R.id.source_picker_list)
        (0 until picker.childCount).map { picker.getChildAt(it) as CheckBox }.first { it.text == "Travel" }.isChecked = true
        button.performClick()
        signedIn.settle { shadowOf(screen).resultIntent != null }
        // The board is found on the server's boards list by its unique title, and its id must be
        // the one the screen returns.
        val board = FlipboardManager.instance.flapClient.network.getBoards().blockingFirst().results.single { it.title == "Getting around" }
        assertEquals(board.remoteid, shadowOf(screen).resultIntent.getStringExtra(CreateCustomMagazineActivity.EXTRA_MAGAZINE_ID))
    }

    @Test
    fun anEmptyTitleCannotBeCreated() {
        launchCreateMagazine(host, false, "profile")
        val screen = open()
        screen.fill("   ", "Only a description")
        // A title made only of spaces counts as empty, so the button stays disabled even when a
        // description is given.
        assertFalse(screen.findViewById<View>(R.id.create_magazine_button).isEnabled)
    }

    @Test
    fun sourcesPickedBeforeGoingBackAreNotKeptForTheNextPicker() {
        createBoard(host, false, "home_carousel", "")
        val screen = open()
        screen.fill("Getting around", "")
        val button = screen.findViewById<View>(R.id.create_magazine_button)
        button.performClick()
        // A lambda rather than a value, so each call looks up the picker list as it is at that
        // moment.
        val picker = { screen.findViewById<LinearLayout>(R.id.source_picker_list) }
        (0 until picker().childCount).map { picker().getChildAt(it) as CheckBox }.first { it.text == "Travel" }.isChecked = true
        // Going back leaves the picker with Travel checked. Reopening it and leaving again through
        // search must show no earlier pick, so create stays disabled.
        screen.onBackPressed()
        button.performClick()
        screen.findViewById<View>(R.id.source_picker_search).performClick()
        screen.onBackPressed()
        assertFalse(button.isEnabled)
    }
}
