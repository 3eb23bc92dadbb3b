/*
 * Exercises the accounts screen: listing connected services, adding one through its login screen,
 * signing out of one and tapping a service with no connection. The helpers log in to the server
 * directly, open the screen from its intent and turn the list adapter's items into strings. An
 * account row is written as its title and description joined by a slash, which makes the sign-in
 * state show in the assertions. Most steps end by idling the main looper or waiting with settle,
 * because the list changes only after server replies and posted tasks run.
 */
package flipboard.gui.personal

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import flipboard.SignedInRule
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemBase
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountsFragmentTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Read on each use, so it gives the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the tasks queued on the main looper, such as dialogs and activity starts posted by a
     * click.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs the user in to Twitter at the server, as its login screen does. */
    private fun signInToTwitter() {
        // Logs in to Twitter through the app's network client and blocks for the reply, skipping
        // the login screen.
        val info = FlipboardManager.instance.flapClient.network.loginService("twitter", "robin_t", "tweet-pass").blockingFirst()
        // Hands the server's service lists to the user, as a successful login screen would, so the
        // accounts list shows Twitter as connected.
        FlipboardManager.instance.user.setServices(info.myServices, info.myReadLaterServices)
    }

    /** Opens the accounts screen as the app builds it, and waits for the services from the server. */
    private fun openAccounts(): Pair<GenericFragmentActivity, ListView> {
        // Builds the activity from the same intent the settings screen creates. The title, the
        // number 2 and the origin are passed as the app passes them.
        val screen = Robolectric.buildActivity(GenericFragmentActivity::class.java,
                GenericFragmentActivity.createIntent(app, "Accounts", 2, "settings")).setup().get()
        // The fragment is found by the tag the activity uses for its hosted fragment, and its root
        // view is the list.
        val list = screen.supportFragmentManager.findFragmentByTag("generic_fragment_type")!!.view as ListView
        // Waits for rows because the services arrive from the server after the screen opens.
        signedIn.settle { rows(list).isNotEmpty() }
        return screen to list
    }

    /** The rows of [list]: titles, an account's with its description after a slash. */
    private fun rows(list: ListView): List<String> = (0 until list.adapter.count).map { list.adapter.getItem(it) as ContentDrawerListItem }
            .map { row -> row.title + ((row as? ContentDrawerListItemBase)?.description?.takeIf { row.itemType == ContentDrawerListItem.TYPE_ENTRY }?.let { "/$it" } ?: "") }

    /**
     * Finds the first row whose title matches. first() throws if no row has it, which fails the
     * test at that point.
     */
    private fun position(list: ListView, title: String) = (0 until list.adapter.count).first { (list.adapter.getItem(it) as ContentDrawerListItem).title == title }

    private fun tap(list: ListView, title: String) {
        val at = position(list, title)
        // Builds the row view for the position so the click handler receives a real view, then
        // runs the resulting posted work.
        list.performItemClick(list.adapter.getView(at, null, list), at, at.toLong())
        idle()
    }

    @Test
    fun theListShowsTheUsersAccountsThenTheServicesToAdd() {
        // Connects Twitter before the screen opens, so the first list already holds the account.
        signInToTwitter()
        val (_, list) = openAccounts()
        // "Twitter/robin_t" is the connected account: an entry titled "Twitter" whose description
        // is "robin_t". "The Paper" stays under "Add an account" because it is not connected.
        assertEquals(listOf("Your accounts", "Twitter/robin_t", "Add an account", "The Paper"), rows(list))
    }

    @Test
    fun aServiceTappedOpensItsLoginAndTheAccountMadeThereIsListed() {
        val (screen, list) = openAccounts()
        // With no account, Twitter is listed under "Add an account" with no description, so there
        // is no slash.
        assertEquals(listOf("Add an account", "Twitter", "The Paper"), rows(list))
        tap(list, "Twitter")
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, intent.component!!.className)
        assertEquals("twitter", intent.getStringExtra("service"))
        // The extra records that the login was opened from the social pane.
        assertEquals("usageSocialLoginOriginSocialPane", intent.getStringExtra("extra_usage_login_opened_from"))

        // Runs the login screen from the recorded intent, so its service extra is "twitter".
        val login = Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.service_login_username).setText("robin_t")
        login.findViewById<EditText>(R.id.service_login_password).setText("tweet-pass")
        login.findViewById<android.view.View>(R.id.service_login_submit).performClick()
        // The list already open updates itself once the login finishes, without being reopened.
        signedIn.settle { rows(list).contains("Twitter/robin_t") }
        assertEquals(listOf("Your accounts", "Twitter/robin_t", "Add an account", "The Paper"), rows(list))
    }

    @Test
    fun aConfirmedSignOutOfAServiceRemovesItsAccount() {
        signInToTwitter()
        val (_, list) = openAccounts()
        // The lookup is by title, and the account row's title is "Twitter" without its
        // description.
        val at = position(list, "Twitter")
        // The sign-out button sits inside the row view, so clicking the button is not the same as
        // clicking the row.
        list.adapter.getView(at, null, list).findViewById<android.view.View>(R.id.service_account_sign_out).performClick()
        idle()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("Sign out of Twitter?", "Sections of Twitter will no longer be shown on this device.", "Cancel", "Sign out"),
                SignedInRule.texts(confirm.window!!.decorView))
        // Confirming sends the sign-out. Cancel would leave the account in place.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the "Your accounts" header to go, which happens once the last account is
        // removed.
        signedIn.settle { "Your accounts" !in rows(list) }
        assertEquals(listOf("Add an account", "Twitter", "The Paper"), rows(list))
        // The user object must also have dropped the account, not just the list.
        assertNull(FlipboardManager.instance.user.getAccount("twitter"))
        // The server no longer has the account either.
        assertFalse(FlipboardManager.instance.flapClient.network.logoutService("twitter").blockingFirst().success)
    }

    @Test
    fun withoutAConnectionATappedServiceOnlyToasts() {
        val (screen, list) = openAccounts()
        // The device loses its connection, as the connectivity broadcast tells the app's network client.
        val network = FlipboardManager.instance.networkManager
        // Keeps the current Wi-Fi flag so it can be put back as it was.
        val wifi = network.isWifiConnected
        // Marks the network as disconnected, keeping the paused flag as it is.
        network.updateState(false, network.paused, wifi)
        // The finally block brings the connection back even when an assertion fails, so later
        // tests start connected.
        try {
            // "The Paper" is used because it is a service to add, and tapping it would otherwise
            // open a login screen.
            tap(list, "The Paper")
            // No activity is started, so the tap stopped before opening the login screen.
            assertNull(shadowOf(screen).nextStartedActivity)
            // The toast view is read as a TextView to compare its text with the app's network
            // message.
            assertEquals(app.getString(R.string.network_not_available), (ShadowToast.getLatestToast().view as TextView).text.toString())
        } finally {
            // Restores the connection with the same paused and Wi-Fi flags that were read before.
            network.updateState(true, network.paused, wifi)
        }
    }
}
