/*
 * Drives a community group's member sheet and the follow-suggestions card through real screens and
 * checks what they show and that a follow reaches the server. Each test builds its screens with
 * Robolectric, then uses the settle call of the signed-in rule to wait until the view tree or the
 * server reaches a state. The find and layOut helpers go together: layOut gives views a size so
 * lists bind their rows, and find then walks the tree for views of a type. The last two tests bind
 * a view twice and check that nothing from the first bind is left.
 */
package flipboard.gui.community

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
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
class GroupMembersTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Walks the tree depth-first, listing the view itself before its children, so results come in
     * on-screen tree order. For a sheet holding two RecyclerViews, the pager's first page comes
     * back at index 0, which is why lists()[0] below is the members list. A view that matches is
     * still searched inside, so nested matches are all returned.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> = (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it), type) } else emptyList()

    private fun layOut(view: View) {
        // Measures at exactly 1000 by 2000 pixels and lays out at the origin. A RecyclerView
        // creates and binds its child rows only during layout, so without this the row counts and
        // texts read below would be empty.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1000, 2000)
    }

    @Test
    fun aGroupMagazinesMenuShowsItsMembersAndExpertsAndFollowingOneReachesTheServer() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The remote id names a magazine, which makes this section a group whose toolbar offers
        // the members menu item.
        val group = FlipboardManager.instance.user.findOrCreateSection("flipboard/magazine%2F2", "Photo Club", null, "flipboard", null, false)
        SectionNavigator.fromSection(group).launch(from, "toc")
        // Starts the section screen from the intent the navigator fired, since Robolectric only
        // records started activities and does not run them.
        val screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // Waits for the group's feed text, so the toolbar menu has been built for this section
        // before it is read.
        signedIn.settle { "Rain on the window" in texts(screen.window.decorView) }
        // More than one Toolbar may sit in the tree, so the test takes the first one that is
        // shown.
        val toolbar = find(screen.window.decorView, Toolbar::class.java).first { it.isShown }
        assertTrue(toolbar.menu.findItem(R.id.section_group_members).isVisible)
        toolbar.menu.performIdentifierAction(R.id.section_group_members, 0)

        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val pager = find(sheet, GroupMemberViewPager::class.java).single()
        val lists = { find(sheet, RecyclerView::class.java) }
        // Lays out again on every check because the lists fill only after their data arrives. The
        // wait needs both pages, members and experts, to be present and to hold rows.
        signedIn.settle { layOut(sheet); lists().size == 2 && lists().all { (it.adapter?.itemCount ?: 0) > 0 } }
        assertEquals(listOf("All members", "Experts"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        val members = lists()[0]
        // Lays out once more so the members list's child views match its final data before their
        // texts are read.
        layOut(sheet)
        // Follow button labels are dropped because they depend on follow state. Each person shows
        // a name and then a role line, so two people give four texts.
        assertEquals(listOf("Eddie Editor", "Leads Photo Club", "Robin Reader", "Member"), texts(members).filter { it != "Follow" && it != "Unfollow" })
        assertEquals(1, lists()[1].adapter!!.itemCount)

        // Reads only the rows the layout has bound, which is enough here because both people fit
        // in 2000 pixels.
        val eddie = (0 until members.childCount).map { members.getChildAt(it) }.first { "Eddie Editor" in texts(it) }
        eddie.findViewById<FollowButton>(R.id.community_group_contributor_item_follow_button).performClick()
        // Passes once the server's follow list holds Eddie's profile id, which shows the button
        // click turned into a server call.
        signedIn.settle { "flipboard/user%2F1002" in signedIn.followedOnServer() }
    }

    @Test
    fun theFollowSuggestionsCardListsTopicsAndFollowingOneReachesTheServer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Inflated with no parent, so the card has no layout params until setContentView attaches
        // it.
        val card = LayoutInflater.from(activity).inflate(R.layout.item_follow_discovery_list, null) as FollowDiscoveryListView
        // The outer item has topic feed type and two child sections. Their follower counts, 3 and
        // 1, exercise the plural and the singular wording checked below.
        val item = FeedItem("section").apply {
            feedType = "topic"
            items = listOf(FeedItem("section").apply { remoteid = "topic/food"; title = "Food"; followers = 3 },
                    FeedItem("section").apply { remoteid = "topic/photography"; title = "Photography"; followers = 1 })
        }
        activity.setContentView(card)
        // The bound section is travel, yet the card lists the item's topics. Titles appear
        // upper-cased, so "Food" shows as "FOOD".
        card.bind(FlipboardManager.instance.user.findSectionById("topic/travel")!!, item)
        layOut(card)
        val shown = texts(card)
        // Passing the full list as the message prints every shown text when an expected one is
        // missing.
        assertTrue(shown.toString(), shown.containsAll(listOf("Topics to follow", "FOOD", "3 followers share this passion", "PHOTOGRAPHY", "1 follower")))
        val food = find(card, FollowDiscoveryItemView::class.java).first { "FOOD" in texts(it) }
        food.findViewById<FollowButton>(R.id.follow_discovery_list_item_follow_button).performClick()
        signedIn.settle { "topic/food" in signedIn.followedOnServer() }
    }

    @Test
    fun aMemberRowReusedForSomeoneWithoutAProfileOffersNeitherFollowNorOpen() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The holder is built around a bare FrameLayout parent, as an adapter would pass.
        val row = CommunityContributorAdapter.ContributorViewHolder(FrameLayout(activity))
        val profile = FeedSectionLink().apply { type = "author"; feedType = "profile"; remoteid = "flipboard/user%2F1002"; title = "Eddie Editor" }
        // The first bind gives the row a profile link, so follow and open both apply to it.
        row.bind(Commentary().apply { authorDisplayName = "Eddie Editor"; sectionLinks = listOf(profile) }, Color.WHITE)
        // The second bind reuses the same row for a commentary with no section links, as recycling
        // in a list would.
        row.bind(Commentary().apply { authorDisplayName = "A guest" }, Color.WHITE)
        // Checks that the second bind hides the follow button instead of leaving it as the first
        // bind set it.
        assertEquals(View.GONE, row.itemView.findViewById<FollowButton>(R.id.community_group_contributor_item_follow_button).visibility)
        // Checks that the second bind also removes the tap handler left over from the profile row.
        assertFalse(row.itemView.hasOnClickListeners())
    }

    @Test
    fun theFollowSuggestionsCardBoundAgainWithFewerTopicsShowsOnlyThose() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val card = LayoutInflater.from(activity).inflate(R.layout.item_follow_discovery_list, null) as FollowDiscoveryListView
        // Builds a topic list from titles with no follower counts. "Food" gets the id
        // "topic/food".
        fun topics(vararg names: String) = FeedItem("section").apply {
            feedType = "topic"
            items = names.map { FeedItem("section").apply { remoteid = "topic/${it.lowercase()}"; title = it } }
        }
        activity.setContentView(card)
        val travel = FlipboardManager.instance.user.findSectionById("topic/travel")!!
        card.bind(travel, topics("Food", "Photography"))
        // Binding again with one topic must shrink the card's rows from two to one.
        card.bind(travel, topics("Food"))
        layOut(card)
        // Only shown item views are counted, since a view left from the earlier bind may remain in
        // the tree while hidden.
        val shown = find(card, FollowDiscoveryItemView::class.java).filter { it.isShown }
        assertEquals(1, shown.size)
        assertTrue("FOOD" in texts(shown.single()))
    }
}
