/*
 * Tests the account login screen reached from the topic picker's Log in button, against the test
 * API server on a fresh install. logIn fills the email and password, submits, and waits until the
 * screen either finishes or shows its error. The first test then passes the login result back to
 * the picker, which goes home; the second checks the messages for a wrong password and an empty
 * email.
 */
package flipboard.activities

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import flipboard.FlapServerRule
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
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
class AccountLoginActivityTest {
    @get:Rule
    val flap = FlapServerRule()

    /**
     * Built at first use and then kept for the test, so both logIn calls in one test go through
     * the same picker.
     */
    private val picker by lazy { Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get() }

    /** Opens the login screen with the topic picker's Log in button and submits [email] and [password]. */
    private fun logIn(email: String, password: String): AccountLoginActivity {
        picker.findViewById<View>(R.id.topic_picker_login_button).performClick()
        // Built from the intent the picker's button recorded, so the screen gets that intent.
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.account_login_email).setText(email)
        login.findViewById<EditText>(R.id.account_login_password).setText(password)
        login.findViewById<View>(R.id.account_login_submit).performClick()
        // Success finishes the screen and a refusal shows the error view, so the wait ends on
        // either.
        flap.settle { login.isFinishing || login.findViewById<View>(R.id.account_login_error).isShown }
        return login
    }

    private fun error(login: Activity) = login.findViewById<TextView>(R.id.account_login_error).text.toString()

    @Test
    fun theSeededUserLogsInAndGoesHome() {
        val login = logIn(flap.server.seededUserEmail, flap.server.seededUserPassword)
        assertTrue(login.isFinishing)
        assertEquals(flap.server.seededUserEmail, FlipboardManager.instance.user.getAccount("flipboard")?.userService?.email)
        // Hands the login's result code and intent to the picker as its activity result, which
        // makes the picker start the home screen.
        shadowOf(picker).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertFalse(FlipboardManager.instance.isFirstLaunch)
    }

    @Test
    fun aWrongPasswordOrAnEmptyEmailIsRefusedWithItsMessage() {
        val wrong = logIn(flap.server.seededUserEmail, "not-the-password")
        assertFalse(wrong.isFinishing)
        assertEquals("The password is not correct", error(wrong))

        // The empty email is refused with the missing-fields text; after both refusals the user
        // still has no account.
        val empty = logIn("", flap.server.seededUserPassword)
        assertFalse(empty.isFinishing)
        assertEquals(empty.getString(R.string.account_login_missing_fields), error(empty))
        assertFalse(FlipboardManager.instance.user.hasAccount())
    }
}
