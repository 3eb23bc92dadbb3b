/*
 * Opens sections through SectionNavigator, as a tap in the app does, and checks what
 * SectionActivity shows and sends: its items, the item screen a tap opens, ad pages, removals, and
 * the block, mute, share and edit-magazine menu actions. The rule seeds the server under
 * signedIn.flap and the ad server under signedIn.flint. Tests add ads, read the queries, clicks
 * and impressions the ad server received, and read feeds back through the network client. Helpers
 * walk the window's view tree: items are shown views tagged with a FeedItem, and the menu belongs
 * to the first shown Toolbar. Each server-driven step is awaited with settle.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest {
    /**
     * The rule sits on the getter so JUnit can see it.
     */
    @get:Rule
    val signedIn = SignedInRule()

    /** Opens the followed Travel section the way a tap on it does, and waits for its items. */
    private fun openTravel(): SectionActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // launch is given the plain caller and a source label. Robolectric records the intent it
        // starts for the next line to replay.
        SectionNavigator.fromSection(FlipboardManager.instance.user.findSectionById("topic/travel")!!).launch(from, "toc")
        val section = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // Both seeded story titles must be on screen before a test uses the section.
        signedIn.settle { texts(section.window.decorView).containsAll(listOf("Night trains are back", "Harbour at dawn")) }
        return section
    }

    /**
     * Collects shown views tagged with a FeedItem. isShown also requires every ancestor to be
     * visible, so items on hidden pages are left out.
     */
    private fun itemViews(view: View): List<View> = (if (view.tag is FeedItem && view.isShown) listOf(view) else emptyList()) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { itemViews(view.getChildAt(it)) } else emptyList()

    @Test
    fun aSectionOpenedThroughTheNavigatorShowsItsItemsFromTheServer() {
        val shown = texts(openTravel().window.decorView)
        // The first text in the window must be the section's title.
        assertEquals("Travel", shown.first())
        assertTrue(shown.toString(), shown.containsAll(listOf("Night trains are back", "Harbour at dawn")))
    }

    @Test
    fun aTappedItemOpensInTheItemScreen() {
        val section = openTravel()
        // The item view is found by its FeedItem id rather than by its position.
        itemViews(section.window.decorView).first { (it.tag as FeedItem).id == "travel-1" }.performClick()
        // The item screen is started for a result, and its intent carries both the section id and
        // the tapped item's id.
        val item = shadowOf(section).nextStartedActivityForResult.intent
        assertEquals("flipboard.activities.DetailActivity", item.component!!.className)
        assertEquals("topic/travel", item.getStringExtra("sid"))
        assertEquals("travel-1", item.getStringExtra("extra_current_item"))
    }

    @Test
    fun theSectionAsksTheAdServerAndAnAdGivenGetsAPageOfItsOwn() {
        signedIn.flint.addAd("""{"ad_type": "native", "impression_value": "imp-1",
            "item": {"type": "post", "id": "ad-1", "title": "Sleeper cabins for two", "sourceURL": "https://ads.example/sleeper"}}""")
        val section = openTravel()
        // Waits until an item holding a flintAd has reached the groups the activity keeps.
        signedIn.settle { section.defaultGroups.orEmpty().any { group -> group.items.any { it.flintAd != null } } }
        // Each received request's parameters map to lists of values, so the section id is compared
        // as a one-element list.
        assertTrue(signedIn.flint.received("query").any { it["section_id"] == listOf("topic/travel") })
        val groups = section.defaultGroups!!
        // The ad sits alone in the second group, right after the group of stories.
        assertEquals(listOf("ad-1"), groups[1].items.map { it.id })
        assertTrue(groups[0].items.map { it.id }.containsAll(listOf("travel-1", "travel-2")))
    }

    /** Gives the ad server an ad as an advertiser does, the post it promotes, and flips Travel on to the ad's page. */
    private fun flipToAd(impression: String): Pair<SectionActivity, View> {
        // The impression value also serves as the item id and, prefixed with "click-", as the
        // click value, so each test's ad can be traced by it.
        signedIn.flint.addAd("""{"ad_type": "native", "impression_value": "$impression", "item": {"type": "post", "id": "$impression",
            "title": "Sleeper cabins for two", "advertiserName": "Rail Co", "clickValue": "click-$impression", "sourceURL": "https://ads.example/sleeper"}}""")
        val section = openTravel()
        signedIn.settle { section.defaultGroups.orEmpty().any { group -> group.items.any { it.flintAd != null } } }
        // Page index 1 is the ad's own page. Two seconds of looper time then let the flip finish.
        flipView(section.window.decorView)!!.flipTo(1, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // single() fails unless exactly one shown item carries the ad's id.
        return section to itemViews(section.window.decorView).single { (it.tag as FeedItem).id == impression }
    }

    /**
     * Depth-first search that returns the first FlipView it finds, or null.
     */
    private fun flipView(view: View): FlipView? = view as? FlipView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { flipView(group.getChildAt(it)) } }

    @Test
    fun anAdPageShowsTheAdsStoryAndSponsorAndATapOpensTheAdvertiserAndReachesTheAdServer() {
        val (section, ad) = flipToAd("imp-shown")
        // The sponsor line joins a fixed phrase with the ad's advertiserName.
        assertTrue(texts(ad).toString(), texts(ad).containsAll(listOf("Sleeper cabins for two", "Sponsored by Rail Co")))
        ad.performClick()
        // The advertiser's page is opened from the ad's sourceURL, passed in the detail_open_url
        // extra.
        assertEquals("https://ads.example/sleeper", shadowOf(section).nextStartedActivity.getStringExtra("detail_open_url"))
        // The click reaches the ad server asynchronously, so the test waits for its click value.
        signedIn.settle { signedIn.flint.clicks.any { it["click_value"] == listOf("click-imp-shown") } }
        assertTrue(signedIn.flint.clicks.any { it["click_value"] == listOf("click-imp-shown") })
    }

    @Test
    fun landingOnAnAdPageSendsItsImpressionNotASkip() {
        flipToAd("imp-landed")
        // Impressions are matched by impression_value. The expected list holds one event, so
        // exactly one impression and no skip must be sent.
        val sent = { signedIn.flint.impressions.filter { it["impression_value"] == listOf("imp-landed") } }
        signedIn.settle { sent().isNotEmpty() }
        assertEquals(listOf(listOf("impression")), sent().map { it["event"] })
    }

    @Test
    fun aStoryTakenOutOfTheSectionLeavesItsFlipPageAtOnce() {
        val section = openTravel()
        val travel = FlipboardManager.instance.user.findSectionById("topic/travel")!!
        // What a removal, a report or a "show less" that the server accepted does.
        travel.removeItem(travel.findItemById("travel-1")!!)
        // Removing the item from the section model must update the shown pages without reopening
        // the section.
        signedIn.settle { "Night trains are back" !in texts(section.window.decorView) }
        // The item must also be gone from the groups the pages are built from, while the other
        // story stays on screen.
        assertTrue(section.defaultGroups!!.none { group -> group.items.any { it.id == "travel-1" } })
        assertTrue("Harbour at dawn" in texts(section.window.decorView))
    }

    /** Opens the section [id] the way a tap on it does, and waits for its page's menu. */
    private fun open(id: String, title: String): SectionActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // findOrCreateSection makes the section if the user lacks it, so a profile or magazine can
        // be opened by id.
        SectionNavigator.fromSection(FlipboardManager.instance.user.findOrCreateSection(id, title, null, "flipboard", null, false)).launch(from, "toc")
        val section = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // The page's toolbar appears after setup, so the test waits until a shown Toolbar exists.
        signedIn.settle { menu(section) != null }
        return section
    }

    private fun menu(section: SectionActivity): Menu? {
        // Only a shown Toolbar counts, so hidden ones in the tree are skipped.
        fun bar(view: View): Toolbar? = (view as? Toolbar)?.takeIf { it.isShown }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { bar(group.getChildAt(it)) } }
        return bar(section.window.decorView)?.menu
    }

    private fun confirm() {
        // Waits until the latest dialog is an AlertDialog before pressing its positive button.
        signedIn.settle { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun blockOnAProfilesMenuTurnsItIntoUnblockAndBack() {
        val profile = open("flipboard/user%2F1002", "Eddie Editor")
        // The title is read afresh on every call because the item switches between Block and
        // Unblock.
        val title = { menu(profile)!!.findItem(R.id.section_block_user_toggle).title.toString() }
        menu(profile)!!.performIdentifierAction(R.id.section_block_user_toggle, 0)
        // Blocking needs a confirmation. The unblock below is not confirmed, yet it must still
        // take effect.
        confirm()
        signedIn.settle { title() == "Unblock" }
        assertEquals("Unblock", title())
        menu(profile)!!.performIdentifierAction(R.id.section_block_user_toggle, 0)
        signedIn.settle { title() == "Block" }
        assertEquals("Block", title())
    }

    @Test
    fun aBlockedAuthorsProfileWithNoStoriesStillShowsItsBarAndUnblockWorksFromIt() {
        // The seeded reader has blocked Larry, so the server gives his profile no stories.
        val profile = open("flipboard/user%2F1003", "Larry Loud")
        // Even with no stories, the profile's name must be the first text shown.
        assertEquals("Larry Loud", texts(profile.window.decorView).first())
        val title = { menu(profile)!!.findItem(R.id.section_block_user_toggle).title.toString() }
        // The seeded block makes the toggle start at Unblock.
        assertEquals("Unblock", title())
        menu(profile)!!.performIdentifierAction(R.id.section_block_user_toggle, 0)
        signedIn.settle { title() == "Block" }
        assertEquals("Block", title())
    }

    @Test
    fun shareOnASectionsMenuOpensTheShareSheetAndTheMailAppGetsTheServersLink() {
        val travel = openTravel()
        // shareToMail runs the given menu action and returns the intent whose text is checked
        // below.
        val sent = signedIn.shareToMail(travel) { menu(travel)!!.performIdentifierAction(R.id.section_share_section, 0) }
        // The expected link is fetched from the same server endpoint rather than written into the
        // test.
        val link = FlipboardManager.instance.flapClient.network.getShareUrl("topic/travel", "Travel", null).blockingFirst().url!!
        val text = sent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        assertTrue(text, link in text)
    }

    @Test
    fun muteOnAProfilesMenuMutesTheUserOnTheServer() {
        val profile = open("flipboard/user%2F1002", "Eddie Editor")
        // The mute item must be visible on another user's profile.
        assertTrue(menu(profile)!!.findItem(R.id.section_mute_user).isVisible)
        menu(profile)!!.performIdentifierAction(R.id.section_mute_user, 0)
        confirm()
        // The server leaves a muted user's stories out of every feed, their profile's too.
        val ids = { FlipboardManager.instance.flapClient.network.getSectionFeed("flipboard/user%2F1002", null, null).blockingFirst().items.orEmpty().map { it.id } }
        // Re-reads the profile feed until the server returns no items.
        signedIn.settle { ids().isEmpty() }
        assertEquals(emptyList<String>(), ids())
    }

    @Test
    fun editMagazineListsItsContributorsAndInvitesOneWithTheServersLink() {
        val magazine = open("flipboard/magazine%2F1", "Weekend Reads")
        menu(magazine)!!.performIdentifierAction(R.id.section_edit_magazine, 0)
        // The edit dialog's contributors row must start the generic screen with type 16 and this
        // magazine's id.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.magazine_editor_contributors).performClick()
        val contributors = shadowOf(magazine).nextStartedActivity
        assertEquals(16, contributors.getIntExtra("generic_fragment_type", 0))
        assertEquals("flipboard/magazine%2F1", contributors.getStringExtra("extra_section_id"))
        // The edit action runs a second time to reach the invite row.
        menu(magazine)!!.performIdentifierAction(R.id.section_edit_magazine, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.magazine_editor_invite).performClick()
        // The invite link has to be fetched first, so the started intent appears later.
        signedIn.settle { shadowOf(magazine).peekNextStartedActivity() != null }
        // The started intent is a chooser that wraps the mail intent in EXTRA_INTENT. The server's
        // invite link must appear in that intent's text.
        val mail = shadowOf(magazine).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val link = FlipboardManager.instance.flapClient.network.getContributorInviteLink("flipboard/magazine%2F1").blockingFirst().url!!
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString(), link in mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }
}
