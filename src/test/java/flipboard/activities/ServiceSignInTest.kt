/*
 * Drives the Google sign-in that starts from the topic picker's login button, with the server
 * faked by the flap rule. signInWithGoogle stores or removes the device's Google id token in the
 * sign-in client's preferences, builds the login screen from the intent the picker started, taps
 * the Google button and returns once the screen finishes or shows its error. The tests then check
 * the finish state, the error text and the signed-in user. A successful login's result is handed
 * back to the picker, which then starts the home screen.
 */
package flipboard.activities

import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInClient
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceSignInTest {
    @get:Rule
    val flap = FlapServerRule()

    /**
     * Built lazily on first use and kept for the whole test, so the second sign-in in a test
     * reuses the same picker and its queue of started activities.
     */
    private val picker by lazy { Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get() }

    /** Gives the device's Google account [token], then taps the login screen's Google button. */
    private fun signInWithGoogle(token: String?): AccountLoginActivity {
        // commit writes synchronously, so the token is in place before the Google button is
        // tapped.
        RuntimeEnvironment.getApplication().getSharedPreferences(GoogleSignInClient.PREFS, Context.MODE_PRIVATE).edit()
                .apply { if (token == null) remove(GoogleSignInClient.PREF_ID_TOKEN) else putString(GoogleSignInClient.PREF_ID_TOKEN, token) }
                .commit()
        picker.findViewById<View>(R.id.topic_picker_login_button).performClick()
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(picker).nextStartedActivity).setup().get()
        login.findViewById<View>(R.id.account_login_google).performClick()
        // The condition covers both outcomes: success finishes the screen, failure shows the error
        // view.
        flap.settle { login.isFinishing || login.findViewById<View>(R.id.account_login_error).isShown }
        return login
    }

    private fun error(login: AccountLoginActivity) = login.findViewById<TextView>(R.id.account_login_error).text.toString()

    @Test
    fun theSeededGoogleUserSignsInWithTheTokenAndGoesHome() {
        val login = signInWithGoogle("eddie-google-token")
        assertTrue(login.isFinishing)
        assertTrue(FlipboardManager.instance.user.hasAccount())
        // Delivers the login screen's result code and intent to the picker, which leads to the
        // home screen start checked next.
        shadowOf(picker).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertFalse(FlipboardManager.instance.isFirstLaunch)
    }

    @Test
    fun anUnknownTokenShowsTheServersErrorAndNoTokenTheGenericOne() {
        val unknown = signInWithGoogle("nobodys-token")
        assertFalse(unknown.isFinishing)
        assertEquals("No account is linked to this googleplus sign-in", error(unknown))

        // With no token there is no server error to show, so the screen falls back to the generic
        // try-again string.
        val none = signInWithGoogle(null)
        assertFalse(none.isFinishing)
        assertEquals(none.getString(R.string.please_try_again_later), error(none))
        assertFalse(FlipboardManager.instance.user.hasAccount())
    }
}
