/*
 * Checks the per-item overflow menu on a section screen: reporting, removing from a magazine, what
 * a topic item offers, sharing and saving a picture. The open helper starts the section as a tap
 * would and waits until the item's view is shown. The menu and its sub-sheets are dialogs, and
 * tapInSheet finds a row by its exact text and clicks whichever view holds the click handler.
 * Results are checked against the server through idsOnServer or through the latest toast.
 */
package flipboard.gui.section

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.SignedInRule
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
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
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ItemReportMenuTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** Opens [section] the way a tap on it does and waits for the item [itemId]. */
    private fun open(section: Section, itemId: String): SectionActivity {
        // A plain activity serves only as the screen the navigator starts from.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSection(section).launch(from, "toc")
        val screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // Waits for the item because the feed loads after the screen opens.
        signedIn.settle { itemView(screen.window.decorView, itemId) != null }
        return screen
    }

    /**
     * Matches a view only if its tag is the FeedItem with this id and the view is shown. This
     * skips copies on pages that are not visible, and the first shown match is returned.
     */
    private fun itemView(view: View, id: String): View? = when {
        view.tag is FeedItem && (view.tag as FeedItem).id == id && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { itemView(view.getChildAt(it), id) }
        else -> null
    }

    /**
     * Matches the whole text exactly, so "Report" does not match a longer title that contains it.
     */
    private fun withText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { withText(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the row of the sheet showing now whose title is [text]. */
    private fun tapInSheet(text: String) {
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        // Fails with the missing text named, instead of a null pointer error.
        val row = withText(sheet.window!!.decorView, text) ?: throw AssertionError("no \"$text\" in the sheet")
        // A row is the title's parent (ActionListItemHolder) or the title itself.
        (if (row.hasOnClickListeners()) row else row.parent.parent as View).performClick()
    }

    private fun openMenu(screen: SectionActivity, itemId: String) {
        // The overflow button is looked up inside the item's own view, so the menu opens for that
        // item.
        itemView(screen.window.decorView, itemId)!!.findViewById<View>(R.id.section_page_item_overflow).performClick()
    }

    /**
     * Reads the section's feed straight from the server. A null item list counts as empty.
     */
    private fun idsOnServer(sectionId: String): List<String?> =
        FlipboardManager.instance.flapClient.network.getSectionFeed(sectionId, null, null).blockingFirst().items.orEmpty().map { it.id }

    @Test
    fun anItemReportedFromItsMenuForAReasonIsFlaggedOnTheServer() {
        val screen = open(FlipboardManager.instance.user.findSectionById("topic/travel")!!, "travel-1")
        openMenu(screen, "travel-1")
        // "Report" opens a second sheet of reasons, and "Offensive" is picked from it.
        tapInSheet("Report")
        tapInSheet("Offensive")
        // Waits for the confirmation dialog, which becomes the latest dialog after the reason
        // sheet.
        signedIn.settle { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The reported item no longer comes back from the server's feed.
        signedIn.settle { "travel-1" !in idsOnServer("topic/travel") }
        // Another item of the same feed is still there, so only the reported one was taken out.
        assertTrue("travel-3" in idsOnServer("topic/travel"))
    }

    @Test
    fun theOwnerRemovesAnItemOfTheirMagazineFromItsMenu() {
        // The magazine is found or created by its remote id, and its items belong to the signed-in
        // user, so removal is offered.
        val magazine = FlipboardManager.instance.user.findOrCreateSection("flipboard/magazine%2F1", "Weekend Reads", null, "flipboard", null, false)
        val screen = open(magazine, "mag1-1")
        openMenu(screen, "mag1-1")
        tapInSheet("Remove from magazine")
        // Waits for the removal on the server first and then for the toast, since the two come at
        // separate times.
        signedIn.settle { "mag1-1" !in idsOnServer("flipboard/magazine%2F1") }
        signedIn.settle { ShadowToast.getLatestToast() != null }
        assertEquals("Removed from the magazine", (ShadowToast.getLatestToast().view as TextView).text.toString())
    }

    @Test
    fun aRemovalTheServerRefusesShowsTheServersError() {
        val magazine = FlipboardManager.instance.user.findOrCreateSection("flipboard/magazine%2F1", "Weekend Reads", null, "flipboard", null, false)
        val screen = open(magazine, "mag1-1")
        // Taken out meanwhile (on another device): the server no longer has it there.
        FlipboardManager.instance.flapClient.network.removeItem("flipboard/magazine%2F1", "mag1-1").blockingFirst()
        // The screen still shows the item, so the menu offers removal even though the server has
        // dropped it.
        openMenu(screen, "mag1-1")
        tapInSheet("Remove from magazine")
        signedIn.settle { ShadowToast.getLatestToast() != null }
        // The toast shows the server's own error text, naming the item and the magazine.
        assertEquals("There is no item mag1-1 in Weekend Reads", (ShadowToast.getLatestToast().view as TextView).text.toString())
    }

    @Test
    fun anItemOfATopicOffersNoRemoval() {
        val screen = open(FlipboardManager.instance.user.findSectionById("topic/travel")!!, "travel-1")
        openMenu(screen, "travel-1")
        // The latest dialog is the item menu just opened.
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(withText(sheet.window!!.decorView, "Report") != null)
        // A topic is not the user's magazine, so its item has no removal row.
        assertFalse(withText(sheet.window!!.decorView, "Remove from magazine") != null)
    }

    @Test
    fun shareFromTheMenuShowsTheShareSheetOnTheSectionScreenAndTheMailAppGetsTheLink() {
        val screen = open(FlipboardManager.instance.user.findSectionById("topic/travel")!!, "travel-1")
        // shareToMail runs the block and returns the intent that reached the mail app.
        val sent = signedIn.shareToMail(screen) {
            openMenu(screen, "travel-1")
            tapInSheet("Share")
        }
        assertEquals("com.example.mail", sent.component!!.packageName)
        // The shared text is the item's link under the server's base URL.
        assertEquals(signedIn.flap.server.baseUrl + "articles/news.example/travel/night-trains", sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aPictureTheServerLetsBeKeptIsSavedFromItsMenu() {
        val screen = open(FlipboardManager.instance.user.findSectionById("topic/travel")!!, "travel-2")
        openMenu(screen, "travel-2")
        // Only an item whose picture the server allows to be kept offers this row, and that is why
        // travel-2 is used.
        tapInSheet("Save picture")
        // The image loader hands the picture over after a short delay on its own thread, run as the clock moves on.
        signedIn.settle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); ShadowToast.getLatestToast() != null }
        // The loop moves the clock 250 ms on each check until a toast appears.
        assertEquals("Picture saved", (ShadowToast.getLatestToast().view as TextView).text.toString())
    }
}
