/*
 * Drives the home carousel against the signed-in rule's server. The home starts with five pages:
 * cover stories, three followed sections and a create-board page. openHome builds the home
 * activity and waits for those five pages. pageOf then moves the pager to a section and waits for
 * that section's page view, found through its SectionCarouselPage tag, to pass a readiness check.
 * Tests act on pages, the edit-home sheet, the title strip or the bottom navigation. They check
 * the adapter's titles, section state and the ids followed on the server.
 */
package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import android.os.Looper
import flipboard.flip.FlipView
import flipboard.gui.FollowButton
import flipboard.gui.community.FollowDiscoveryItemView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.io.ItemCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.User
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Set by openHome. Every helper reads it, so openHome must run first in each test.
     */
    private lateinit var pager: ViewPager
    /**
     * A getter, so it always reads the pager's current adapter.
     */
    private val adapter get() = pager.adapter as HomeCarouselAdapter

    private fun openHome() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        pager = home.findViewById(R.id.home_carousel_viewpager)
        // Five pages: cover stories, three followed sections and the create-board page.
        signedIn.settle { adapter.count == 5 }
    }

    /** The page of the pager showing [section], once it was made and is [ready]. */
    private fun pageOf(section: Section, ready: (View) -> Boolean): View {
        // Passing false jumps straight to the page without animating.
        pager.setCurrentItem(adapter.getSectionPosition(section.remoteId), false)
        // Only pages the pager has made are its children. Each page's tag links it to its
        // SectionCarouselPage, compared by identity with the section object.
        val page = { (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { (it.tag as? SectionCarouselPage)?.section === section } }
        // A missing page yields null, and == true turns that into false, so the wait goes on until
        // the page exists and is ready.
        signedIn.settle { page()?.let(ready) == true }
        return page()!!
    }

    @Test
    fun theCoverStoriesTheFollowedSectionsWithTheirItemsAndTheCreateBoardPageAreShown() {
        openHome()
        assertEquals(listOf("COVER STORIES", "TECHNOLOGY", "TRAVEL", "DAILY WIRE", "Find your passion"),
            (0 until adapter.count).map { adapter.getTitle(it).toString() })
        val firstItems = mapOf("topic/technology" to "A pocket computer that folds twice", "topic/travel" to "Night trains are back",
            "flipboard/source%2Fdailywire" to "Why old phones slow down", "auth/flipboard/coverstories" to "Five things to read this morning")
        for ((id, title) in firstItems) {
            // The readiness check already waits for the expected title, so the assertion after it
            // repeats the check with a clearer message.
            val shown = texts(pageOf(FlipboardManager.instance.user.findSectionById(id)!!) { title in texts(it) })
            assertTrue("$id shows $shown", title in shown)
        }
    }

    @Test
    fun pullingASectionDownLoadsItAgainFromTheServer() {
        openHome()
        val travel = FlipboardManager.instance.user.findSectionById("topic/travel")!!
        // The Travel page's root is a SwipeRefreshLayout.
        val page = pageOf(travel) { travel.isLoaded } as SwipeRefreshLayout
        val loaded = travel.lastUpdated
        // Sleeps a few milliseconds so a reload's timestamp can differ from the first load's.
        Thread.sleep(5)
        // What the layout calls when the user has pulled far enough.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(page) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Done only once the time has moved and the spinner has stopped.
        signedIn.settle { travel.lastUpdated != loaded && !page.isRefreshing }
        assertTrue(travel.lastUpdated > loaded)
        assertTrue(!page.isRefreshing)
    }

    @Test
    fun aBoardMadeFromATopicIsAddedToTheHomeAndTheServer() {
        openHome()
        // The last position is the create-board page, which offers topics to make a board from.
        pager.setCurrentItem(adapter.getLastPosition(), false)
        val science = { (0 until pager.childCount).flatMap { allViews(pager.getChildAt(it)) }
            .firstOrNull { it is TextView && it.text.toString() == "#Science" } }
        signedIn.settle { science() != null }
        science()!!.performClick()
        // The new board goes in before the create page, making six pages with SCIENCE fifth.
        signedIn.settle { adapter.count == 6 }
        assertEquals(listOf("COVER STORIES", "TECHNOLOGY", "TRAVEL", "DAILY WIRE", "SCIENCE", "Find your passion"),
            (0 until adapter.count).map { adapter.getTitle(it).toString() })
        val board = adapter.getSectionAt(4)!!
        assertEquals("board", board.feedType)
        // The board must be the last entry followed on the server.
        assertEquals(board.remoteId, signedIn.followedOnServer().last())
    }

    @Test
    fun aSectionRemovedInEditHomeLeavesTheHomeAndTheServer() {
        openHome()
        pager.rootView.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        val list = sheet.findViewById<RecyclerView>(R.id.edit_home_list)
        // Waits until both the adapter and its laid-out rows number three, one for each followed
        // section besides cover stories, so child 0 is the first of them.
        signedIn.settle { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        list.getChildAt(0).findViewById<View>(R.id.edit_home_row_remove).performClick()
        sheet.findViewById<View>(R.id.edit_home_done).performClick()
        signedIn.settle { adapter.count == 4 }
        assertEquals(listOf("COVER STORIES", "TRAVEL", "DAILY WIRE", "Find your passion"), (0 until adapter.count).map { adapter.getTitle(it).toString() })
        // Ids starting with auth/ are filtered out, leaving only the followed sections.
        assertEquals(listOf("topic/travel", "flipboard/source%2Fdailywire"), signedIn.followedOnServer().filterNot { it.startsWith("auth/") })
    }

    @Test
    fun flippingOnInAWhitelistedTopicBringsTheFollowSuggestionsCardWhoseFollowReachesTheServer() {
        openHome()
        val technology = FlipboardManager.instance.user.findSectionById("topic/technology")!!
        val flipView = allViews(pageOf(technology) { technology.isLoaded }).filterIsInstance<FlipView>().single()
        // An animated flip to page 1, which the looper then runs for two seconds of clock time.
        flipView.flipTo(1, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A lambda, so each check searches the flip view's current tree for the card row naming
        // the suggested source.
        val rows = { allViews(flipView).filterIsInstance<FollowDiscoveryItemView>().filter { "Gadget Desk" in texts(it) } }
        signedIn.settle { rows().isNotEmpty() }
        rows().single().findViewById<FollowButton>(R.id.follow_discovery_list_item_follow_button).performClick()
        signedIn.settle { "flipboard/source%2Fgadgetdesk" in signedIn.followedOnServer() }
        assertTrue("flipboard/source%2Fgadgetdesk" in signedIn.followedOnServer())
    }

    /** Lays the home out on a phone's screen. */
    private fun layOutHome(): View = pager.rootView.apply {
        // Exactly 360 by 640 pixels, so positions are measured on a fixed phone-sized layout.
        measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        layout(0, 0, 360, 640)
    }

    /**
     * The y of the view's top edge in window coordinates.
     */
    private fun topOf(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]

    @Test
    fun inThePackageLayoutTheUpdatedLineOfAPageLiesBelowTheTitleStrip() {
        // Set before openHome so the home is built with the setting on.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("force_ngl", true).commit()
        openHome()
        val cover = adapter.getSectionAt(0)!!
        // The first child of the cover page is the updated line.
        val updated = (pageOf(cover) { true } as ViewGroup).getChildAt(0) as TextView
        // What pulling the page down does; the line tells when the section was updated.
        SectionLoader.refreshSection(cover, false)
        signedIn.settle { updated.visibility == View.VISIBLE }
        val strip = layOutHome().findViewById<View>(R.id.home_carousel_header_wrapper)
        // The line's content top, its top plus padding, must sit at or below the strip's bottom.
        // With a strip at 24 and 56 high, the text must start at 80 or lower.
        assertTrue("${topOf(updated) + updated.paddingTop} under ${topOf(strip) + strip.height}", topOf(updated) + updated.paddingTop >= topOf(strip) + strip.height)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun eachTitleOfTheStripIsShownWholeApartFromTheOthersAndFromEdit() {
        openHome()
        val root = layOutHome()
        val strip = root.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider)
        val edit = root.findViewById<View>(R.id.home_carousel_header_edit_home)
        // Only visible, non-transparent titles count. Each maps to its horizontal span in the
        // strip's parent coordinates, with translation included.
        val shown = (0 until strip.childCount).map { strip.getChildAt(it) }.filter { it.visibility == View.VISIBLE && it.alpha > 0f }
            .map { (it as TextView).text.toString() to (strip.left + it.left + it.translationX).let { left -> left..left + it.width } }
        assertTrue(shown.toString(), "COVER STORIES" in shown.map { it.first })
        for ((i, title) in shown.withIndex()) {
            // Every span lies from the left edge up to the edit button.
            assertTrue(shown.toString(), title.second.start >= 0 && title.second.endInclusive <= edit.left)
            // Checks every later span against this one: it must start after this one ends or end
            // before it starts. Touching edges are allowed.
            assertTrue(shown.toString(), shown.drop(i + 1).all { it.second.start >= title.second.endInclusive || it.second.endInclusive <= title.second.start })
        }
    }

    @Test
    fun withTheServerOutOfReachAfterARestartAPageShowsTheStoriesKeptForIt() {
        val travel = FlipboardManager.instance.user.findSectionById("topic/travel")!!
        SectionLoader.refreshSection(travel, false)
        // Waits for the load to end with the item cache holding Travel's stories.
        signedIn.settle { !travel.isLoading && ItemCache.getCachedItems(travel).isNotEmpty() }
        // After a restart the items are gone from memory; loaded lately, the page's showing loads them.
        travel.clearItems()
        travel.lastUpdated = System.currentTimeMillis()
        // With the server stopped, any network load fails, so only cached stories can reach the
        // page.
        signedIn.flap.server.stop()
        openHome()
        val shown = texts(pageOf(travel) { "Night trains are back" in texts(it) })
        assertTrue(shown.toString(), "Night trains are back" in shown)
    }

    @Test
    fun theProfilesShareButtonComesBackWhenAUserWhoSawItSignedOutHasSignedIn() {
        openHome()
        val nav = pager.rootView.findViewById<BottomNavigationView>(R.id.bottom_nav_bar)
        // Signs out while the home is open by installing a user made with no uid.
        FlipboardManager.instance.setUser(User(null))
        nav.selectedItemId = R.id.bottom_nav_profile
        val share = pager.rootView.findViewById<View>(R.id.profile_page_header_share_profile)
        assertEquals(View.GONE, share.visibility)
        nav.selectedItemId = R.id.bottom_nav_home
        // Signs the seeded user in again, waiting through the rule's settle.
        SignedInRule.signIn(signedIn.flap.server.seededUserEmail, signedIn.flap.server.seededUserPassword, signedIn::settle)
        nav.selectedItemId = R.id.bottom_nav_profile
        // The same share view must be visible again, without the profile being rebuilt by the
        // test.
        assertEquals(View.VISIBLE, share.visibility)
    }

    private fun allViews(view: View): List<View> =
        listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()
}
