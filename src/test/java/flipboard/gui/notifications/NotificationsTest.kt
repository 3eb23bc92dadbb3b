/*
 * Opens the notifications list from the phone tab, from the tablet dialog and again after a
 * rotation, and checks the rows against the server's notifications. The notifications helper waits
 * for the list adapter to fill and then reads each row's feed item text. One test adds likes
 * through the server's HTTP endpoint first, so there are more notifications than one page holds
 * and the loading row has to fetch the rest. Another test checks that the pager removes its page
 * views when its adapter is cleared.
 */
package flipboard.gui.notifications

import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import flipboard.SignedInRule
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** The texts of the notifications [list] shows, once it shows some. */
    private fun notifications(list: ListView): List<String?> {
        // Waits for a first row because the adapter fills only after the server replies.
        signedIn.settle { list.adapter.count > 0 }
        // Each adapter item is a NotificationItem, and the text comes from its feed item, which
        // may be null.
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as NotificationItem).feedItem.text }
    }

    @Test
    fun theNotificationsTabShowsTheUsersNotificationsClearsTheBadgeAndATapOpensWhoItIsAbout() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        // Selecting the bottom bar item switches the home screen to the notifications tab, the
        // same as a tap.
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_bar).selectedItemId = R.id.bottom_nav_notifications
        // Waits for the list view, since the tab's content is created after the selection.
        signedIn.settle { home.findViewById<ListView>(R.id.notifications_list) != null }
        val recent = home.findViewById<ListView>(R.id.notifications_list)
        assertEquals(listOf("Eddie Editor follows Weekend Reads"), notifications(recent))
        // Opening the list clears the unread count, and this waits for that to happen before
        // checking it.
        signedIn.settle { FlipboardManager.instance.user.unreadNotifications == 0 }
        assertEquals(0, FlipboardManager.instance.user.unreadNotifications)

        // A follow opens the profile of who followed.
        recent.performItemClick(recent.adapter.getView(0, null, recent), 0, 0)
        // The tap starts an activity instead of showing it, so the test reads the intent
        // Robolectric recorded.
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun theTabletNotificationsDialogShowsThemToo() {
        // These qualifiers make the screen a landscape tablet, so TabletTocActivity lays out its
        // tablet pages, including the notifications box.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land")
        val toc = Robolectric.buildActivity(TabletTocActivity::class.java).setup().get()
        signedIn.settle { toc.findViewById<View>(R.id.toc_page_notifications_container) != null }
        // A tap on the notifications box opens the list in a dialog instead of a tab.
        toc.findViewById<View>(R.id.toc_page_notifications_container).performClick()
        // Waits until the latest dialog holds the list, since the dialog and its content appear
        // later.
        signedIn.settle { ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.notifications_list) != null }
        val recent = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.notifications_list)
        assertEquals(listOf("Eddie Editor follows Weekend Reads"), notifications(recent))
    }

    @Test
    fun showingTheLoadingRowBringsTheNextPageUntilTheServerHasNoMore() {
        // Eddie likes the user's three posts: with his follow, four notifications, more than a page of the stand-in.
        listOf("sci-3", "food-4", "mag1-1").forEach { id ->
            val like = URL("${signedIn.flap.server.baseUrl}v1/social/like?udid=eddie&userid=1002").openConnection() as HttpURLConnection
            // doOutput makes this a POST. The form body names the item to like, and the user id in
            // the query makes Eddie the one who likes it.
            like.doOutput = true
            like.outputStream.use { it.write("oid=$id&like=true".toByteArray()) }
            // Opening the response stream sends the request and waits for the server's answer, so
            // every like is stored before the home screen loads.
            like.inputStream.close()
        }
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_bar).selectedItemId = R.id.bottom_nav_notifications
        signedIn.settle { home.findViewById<ListView>(R.id.notifications_list) != null }
        val recent = home.findViewById<ListView>(R.id.notifications_list)
        // Lists the type of each row. The row-type check below expects 0 for every notification
        // row, so a row of another type, such as the loading row the comment below names, shows up
        // here.
        val types = { (0 until recent.adapter.count).map { (recent.adapter.getItem(it) as NotificationItem).type } }
        // Four rows means the first page plus the loading row at its end.
        signedIn.settle { types().size == 4 }
        // The list binds its last row, the loading row, as it scrolls there.
        recent.adapter.getView(3, null, recent)
        // Waits until binding the last row has brought the next page and every row has type 0, so
        // no loading row is left.
        signedIn.settle { types() == listOf(0, 0, 0, 0) }
        assertEquals(listOf(0, 0, 0, 0), types())
        // The follow is the oldest notification, so it comes last, after the three likes from the
        // later page.
        assertEquals("Eddie Editor follows Weekend Reads", notifications(recent).last())
    }

    @Test
    fun theNotificationsPagerLetsGoOfItsPagesWhenItsAdapterIsReplaced() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_bar).selectedItemId = R.id.bottom_nav_notifications
        signedIn.settle { home.findViewById<ListView>(R.id.notifications_list) != null }
        // The pager holds the notifications pages together with a PagerTabStrip child.
        val pager = home.findViewById<ViewPager>(R.id.notifications_presenter_pager)
        // Clearing the adapter must remove every page view the pager had added. The assertion
        // below checks that only the tab strip remains.
        pager.adapter = null
        // Only the tab strip is left.
        assertEquals(listOf("PagerTabStrip"), (0 until pager.childCount).map { pager.getChildAt(it).javaClass.simpleName })
    }

    @Test
    fun theTabletNotificationsDialogIsShownAgainWhenTheScreenIsMadeAgain() {
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land")
        // Keeps the controller, not just the activity, so the screen can be recreated later.
        val controller = Robolectric.buildActivity(TabletTocActivity::class.java).setup()
        signedIn.settle { controller.get().findViewById<View>(R.id.toc_page_notifications_container) != null }
        // Opens the notifications dialog as a tap on its box does.
        controller.get().findViewById<View>(R.id.toc_page_notifications_container).performClick()
        signedIn.settle { ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.notifications_list) != null }
        // A rotation makes the screen, and the dialog on it, again.
        controller.recreate()
        // A lambda, because recreate() swaps in a new activity. Each call looks up the dialog
        // fragment by its "notifications" tag in the current activity's fragment manager.
        val dialog = { (controller.get().supportFragmentManager.findFragmentByTag("notifications") as? DialogFragment)?.dialog }
        // Waits for the restored fragment's dialog to show the list again.
        signedIn.settle { dialog()?.findViewById<ListView>(R.id.notifications_list) != null }
        assertEquals(listOf("Eddie Editor follows Weekend Reads"), notifications(dialog()!!.findViewById(R.id.notifications_list)))
    }
}
