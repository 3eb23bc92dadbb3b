/*
 * Runs a new user's first launch against the faked server, on a landscape tablet-sized
 * configuration. pickTopicsAndSignUp clicks the first three shown topic tags, continues to the
 * login screen, signs up and feeds the login result back to the picker. Its beforeTheAnswer hook
 * runs after the login has finished but before the picker receives the result, so the offline and
 * server-stopped tests break things exactly at the home-building step. The tests then check either
 * the started home screen, the user's sections and the server's table of contents, or the error
 * dialog and that no home was built.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import flipboard.FlapServerRule
import flipboard.SignedInRule.Companion.texts
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.home.TabletTocActivity
import flipboard.io.ItemCache
import flipboard.model.TopicInfo
import flipboard.service.ConfigProvider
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The first launch of a new user on a tablet: the home is built before it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletFirstLaunchTest {
    @get:Rule
    val flap = FlapServerRule()

    /** Picks three topics on the first screen and signs up as [email]; gives the picker and the picked topic ids. */
    private fun pickTopicsAndSignUp(email: String, beforeTheAnswer: () -> Unit = {}): Pair<TopicPickerActivity, List<String>> {
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()
        // The tags come from the server, so the picker may show none until they arrive.
        flap.settle { tags(picker.window.decorView).isNotEmpty() }
        // The first three shown tags in view-tree order; the picker test shows two picks leave
        // continue disabled and a third enables it.
        val tags = tags(picker.window.decorView).take(3)
        tags.forEach { it.performClick() }
        picker.findViewById<IconButton>(R.id.topic_picker_continue_button).performClick()

        // Kept as the request, because receiveResult needs this same intent to match the picker's
        // pending request.
        val loginRequest = shadowOf(picker).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, loginRequest.intent).setup().get()
        login.findViewById<EditText>(R.id.account_login_email).setText(email)
        login.findViewById<EditText>(R.id.account_login_password).setText("tablet-pass-1")
        login.findViewById<View>(R.id.account_login_submit).performClick()
        flap.settle { login.isFinishing }
        beforeTheAnswer()
        shadowOf(picker).receiveResult(loginRequest.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // Each tag view carries its TopicInfo as its tag, and that remoteid is the section id
        // checked later.
        return picker to tags.map { (it.tag as TopicInfo).remoteid }
    }

    @Test
    fun aNewUsersHomeGetsTheDefaultSectionsLoadedAndOpensOnItsTiles() {
        // The device has fetched the server's first-launch settings.
        flap.settle { ConfigProvider.getFirstLaunch() != null }
        val (picker, picked) = pickTopicsAndSignUp("tablet.reader@example.com")

        flap.settle { picker.isFinishing }
        val home = shadowOf(picker).nextStartedActivity
        assertEquals(TabletTocActivity::class.java.name, home.component!!.className)
        // The home must open on its tiles page, passed as the OpenTarget name in the open_profile
        // extra.
        assertEquals(TabletTocActivity.OpenTarget.OPEN_TILES_PAGE.name, home.getStringExtra("open_profile"))
        assertFalse(FlipboardManager.instance.isFirstLaunch)
        val user = FlipboardManager.instance.user
        // Besides the three picked ids, topic/design must also be among the user's sections.
        assertTrue(user.sections.map { it.remoteId }.containsAll(picked + "topic/design"))
        assertTrue(user.coverStories.hasItems())
        // A lambda, so each settle round asks the server again; blockingFirst waits for the first
        // table of contents emitted.
        val toc = { FlipboardManager.instance.flapClient.network.getToc().blockingFirst().sections!!.map { it.remoteid }.toSet() }
        flap.settle { toc().containsAll(picked + "topic/design") }
        // After settling, the sets must be equal, so no section beyond the picks and topic/design
        // may reach the server.
        assertEquals((picked + "topic/design").toSet(), toc())
    }

    @Test
    fun offlineTheFirstLaunchShowsItsErrorAndBuildsNothing() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saved so the finally block can put the network back and wait for the manager to report
        // it connected.
        val network = connectivity.activeNetworkInfo
        try {
            val (picker, _) = pickTopicsAndSignUp("offline.reader@example.com") {
                // Runs after the login finished but before the picker gets its result, so only the
                // home-building step meets the offline network.
                shadowOf(connectivity).setActiveNetworkInfo(null)
                app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
                flap.settle { !FlipboardManager.instance.networkManager.isConnected }
            }
            // Texts of the latest dialog's views, or an empty list while no dialog has been shown.
            val dialog = { ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) } ?: emptyList() }
            flap.settle { "Your home could not be built" in dialog() }
            // The dialog holds exactly a title, the offline message and an OK button, in that
            // order.
            assertEquals(listOf("Your home could not be built", app.getString(R.string.fl_account_login_failed_offline_message), "OK"),
                    dialog())
            assertFalse(picker.isFinishing)
            // Drains every activity the picker started, so the home screen must be absent from all
            // of them, not only the last.
            val started = generateSequence { shadowOf(picker).nextStartedActivity }.map { it.component!!.className }.toList()
            assertFalse(started.toString(), TabletTocActivity::class.java.name in started)
            assertFalse(FlipboardManager.instance.isFreshUser)
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            flap.settle { FlipboardManager.instance.networkManager.isConnected }
        }
    }

    /**
     * Walks the view tree depth first and keeps only tag views that are shown, in child order.
     */
    private fun tags(view: View): List<TopicTagView> = when (view) {
        is TopicTagView -> listOf(view).filter { it.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { tags(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun sectionsThatFailToLoadShowOneErrorInPlaceOfTheBuildingOverlay() {
        // A new device keeps no stories that a failed load could fall back on.
        ItemCache.clearAll()
        flap.settle { ConfigProvider.getFirstLaunch() != null }
        // Stopping the server after the login finished makes the section loads during home
        // building fail.
        val (picker, _) = pickTopicsAndSignUp("unlucky.reader@example.com") { flap.server.stop() }
        val errors = { ShadowDialog.getShownDialogs().filter { it.isShowing && "Your home could not be built" in texts(it.window!!.decorView) } }
        val user = FlipboardManager.instance.user
        // Waits until an error dialog is up and no section or cover story is still loading, so
        // every failed load has had its chance to add a dialog.
        flap.settle { errors().isNotEmpty() && (user.sections + user.coverStories).none { it.isLoading } }
        // Runs the main looper's pending work, so a late extra dialog or fragment change shows up
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // Several failing loads must still give a single showing error dialog.
        assertEquals(1, errors().size)
        // The overlay fragment tagged building must be gone once the error is shown.
        assertNull(picker.supportFragmentManager.findFragmentByTag("building"))
    }
}
