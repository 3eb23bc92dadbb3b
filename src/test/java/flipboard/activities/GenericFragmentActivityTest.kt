/*
 * Opens the screens GenericFragmentActivity hosts, mostly by tapping the row or button that leads
 * to each one and replaying the recorded intent. Each test then checks screenName and the texts
 * the window shows. Lists only bind rows after a measure and layout, so shown forces a fixed 1000
 * by 2000 layout on every read. settle calls it repeatedly until the server-backed content
 * appears. open builds the intent directly from a type number and string extras for screens
 * reached here without a tap.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens GenericFragmentActivity hosts, opened the way the app opens them. */
@RunWith(RobolectricTestRunner::class)
class GenericFragmentActivityTest {
    /**
     * The annotation goes on the getter because JUnit cannot see the private backing field of a
     * Kotlin property.
     */
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Walks the tree depth-first, parent before children, and returns every view of the given
     * type. A matching parent is included along with any matching descendants.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> = (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it), type) } else emptyList()

    /** Measures and lays [screen] out, so lists bind the rows they have, and gives what it shows. */
    private fun shown(screen: GenericFragmentActivity): List<String> {
        val root = screen.window.decorView
        // Exact specs give the decor view a 1000 by 2000 px size without a display, so list views
        // create the rows that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1000, 2000)
        return texts(root)
    }

    /**
     * The title passed is "Title" plus the type, so a test can tell whether the screen shows the
     * intent's title. Every extra is a string.
     */
    private fun open(type: Int, vararg extras: Pair<String, String>): GenericFragmentActivity {
        val from = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val intent = GenericFragmentActivity.createIntent(from, "Title $type", type, "test")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(GenericFragmentActivity::class.java, intent).setup().get()
    }

    @Test
    fun findFriendsOnTheProfileListsPeopleToFollowAndAFollowReachesTheServer() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        // Selecting the profile tab by its id does what a tap on that tab does.
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_bar).selectedItemId = R.id.bottom_nav_profile
        // The profile page fills in later, so the test waits until its find-friends button exists.
        signedIn.settle { home.findViewById<View>(R.id.profile_page_header_find_friends) != null }
        home.findViewById<View>(R.id.profile_page_header_find_friends).performClick()
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("suggested_users", screen.screenName)
        signedIn.settle { "Eddie Editor" in shown(screen) }
        // Larry is blocked by the user, so he is not suggested.
        assertTrue(shown(screen).toString(), "Find friends" in shown(screen) && "Larry Loud" !in shown(screen))

        // Picks the follow button whose parent row shows the expected name. single() fails if no
        // row or more than one row matches.
        find(screen.window.decorView, FollowButton::class.java).single { "Eddie Editor" in texts(it.parent as View) }.performClick()
        // The follow is sent asynchronously, so the test waits until the server's follow list has
        // the user.
        signedIn.settle { "flipboard/user%2F1002" in signedIn.followedOnServer() }
        assertTrue(signedIn.followedOnServer().contains("flipboard/user%2F1002"))
    }

    @Test
    fun theRequestLogInTheDebugSettingsListsTheAppsRecordedRequests() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The row is matched by its exact text, so a renamed row fails here at first().
        find(settings.window.decorView, TextView::class.java).first { it.text.toString() == "Request log" }.performClick()
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertEquals("request_log", screen.screenName)
        val toc = signedIn.flap.server.baseUrl + "v1/users/toc"
        // The log fills from recorded requests. The test waits for an entry that starts with the
        // toc request's URL, then requires some entry to start with a GET that got 200.
        signedIn.settle { shown(screen).any { it.startsWith(toc) } }
        assertTrue(shown(screen).any { it.startsWith("GET 200") })
    }

    @Test
    fun theAccountsAndLicencesRowsOfTheSettingsOpenTheirScreens() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Both rows are clicked on the same settings screen, so each nextStartedActivity call must
        // return the intent of that iteration's click.
        for ((row, name) in listOf("Accounts" to "accounts", "Licences" to "licenses")) {
            find(settings.window.decorView, TextView::class.java).first { it.text.toString() == row }.performClick()
            val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            assertEquals(name, screen.screenName)
            // More than one text means content beyond the row's own title has been shown.
            signedIn.settle { shown(screen).size > 1 }
            assertTrue(shown(screen).toString(), row in shown(screen) && shown(screen).size > 1)
        }
    }

    @Test
    fun eachOtherTypeShowsItsContent() {
        // Type 16 with a magazine id must show exactly the two contributors in this order, with no
        // other text at all.
        val contributors = open(16, "extra_section_id" to "flipboard/magazine%2F2")
        signedIn.settle { "Robin Reader" in shown(contributors) }
        assertEquals(listOf("Eddie Editor", "Robin Reader"), shown(contributors))

        val magazines = open(10, "extra_section_id" to "flipboard/magazine%2F1")
        signedIn.settle { "Weekend Reads" in shown(magazines) }
        assertTrue(shown(magazines).toString(), shown(magazines).containsAll(listOf("Title 10", "Weekend Reads")))

        val discover = open(26)
        signedIn.settle { "Travel" in shown(discover) }
        // This screen shows a Follow control but must not show the title passed in the intent.
        assertTrue(shown(discover).toString(), "Follow" in shown(discover) && "Title 26" !in shown(discover))

        // Types 15 and 12 are read without settle, so their text must already be there right after
        // setup.
        assertTrue(shown(open(15)).any { "Retrofit" in it })
        assertTrue(shown(open(12)).any { "This magazine is empty" in it })
    }

    @Test
    fun anIntentWithoutExtrasClosesTheScreen() {
        val from = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // An explicit intent with no extras at all, unlike the ones createIntent builds.
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java, android.content.Intent(from, GenericFragmentActivity::class.java)).setup().get()
        assertTrue(screen.isFinishing)
    }
}
