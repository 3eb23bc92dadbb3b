package flipboard.gui.notifications

import android.view.View
import android.widget.ListView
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

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** The texts of the notifications [list] shows, once it shows some. */
    private fun notifications(list: ListView): List<String?> {
        signedIn.settle { list.adapter.count > 0 }
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as NotificationItem).feedItem.text }
    }

    @Test
    fun theNotificationsTabShowsTheUsersNotificationsClearsTheBadgeAndATapOpensWhoItIsAbout() {
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup().get()
        home.findViewById<BottomNavigationView>(R.id.bottom_nav_bar).selectedItemId = R.id.bottom_nav_notifications
        signedIn.settle { home.findViewById<ListView>(R.id.notifications_list) != null }
        val recent = home.findViewById<ListView>(R.id.notifications_list)
        assertEquals(listOf("Eddie Editor follows Weekend Reads"), notifications(recent))
        signedIn.settle { FlipboardManager.instance.user.unreadNotifications == 0 }
        assertEquals(0, FlipboardManager.instance.user.unreadNotifications)

        // A follow opens the profile of who followed.
        recent.performItemClick(recent.adapter.getView(0, null, recent), 0, 0)
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun theTabletNotificationsDialogShowsThemToo() {
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land")
        val toc = Robolectric.buildActivity(TabletTocActivity::class.java).setup().get()
        signedIn.settle { toc.findViewById<View>(R.id.toc_page_notifications_container) != null }
        toc.findViewById<View>(R.id.toc_page_notifications_container).performClick()
        signedIn.settle { ShadowDialog.getLatestDialog()?.findViewById<ListView>(R.id.notifications_list) != null }
        val recent = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.notifications_list)
        assertEquals(listOf("Eddie Editor follows Weekend Reads"), notifications(recent))
    }
}
