/*
 * Checks the topic picker against the faked server: the topic tags it shows, how the continue
 * button depends on the number of picks, and that a sign-up with three picks leads home. The login
 * screen is built from the picker's pending request, submitted with an email and password, and its
 * result handed back to the picker. The server's table of contents is then polled until it equals
 * the picked ids.
 */
package flipboard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import flipboard.FlapServerRule
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.TopicTagView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.TopicInfo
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
class TopicPickerActivityTest {
    @get:Rule
    val flap = FlapServerRule()

    @Test
    fun threePickedTopicsAndASignUpBecomeTheNewUsersSectionsAndLeadHome() {
        val picker = Robolectric.buildActivity(TopicPickerActivity::class.java).setup().get()
        flap.settle { tags(picker.window.decorView).isNotEmpty() }
        val tags = tags(picker.window.decorView)
        // The shown tags, in view-tree order, are exactly these five.
        assertEquals(listOf("Technology", "Science", "Travel", "Food", "Photography"), tags.map { it.text.toString() })

        val continueButton = picker.findViewById<IconButton>(R.id.topic_picker_continue_button)
        tags[0].performClick()
        tags[1].performClick()
        assertFalse(continueButton.isEnabled)
        // Two picks leave the button disabled, and its label counts the one pick still needed, so
        // three picks enable it.
        assertEquals("Pick 1 more", continueButton.text.toString())
        tags[3].performClick()
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()

        val loginRequest = shadowOf(picker).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, loginRequest.intent.component!!.className)
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, loginRequest.intent).setup().get()
        login.findViewById<EditText>(R.id.account_login_email).setText("new.reader@example.com")
        login.findViewById<EditText>(R.id.account_login_password).setText("new-pass-1")
        login.findViewById<View>(R.id.account_login_submit).performClick()
        flap.settle { login.isFinishing }
        shadowOf(picker).receiveResult(loginRequest.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)

        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(picker).nextStartedActivity.component!!.className)
        assertFalse(FlipboardManager.instance.isFirstLaunch)
        // The ids come from the TopicInfo each tag view carries as its tag.
        val picked = listOf(tags[0], tags[1], tags[3]).map { (it.tag as TopicInfo).remoteid }.toSet()
        val toc = { FlipboardManager.instance.flapClient.network.getToc().blockingFirst().sections!!.map { it.remoteid }.toSet() }
        // Equality, not containment: the new user's sections on the server are exactly the three
        // picks.
        flap.settle { toc() == picked }
        assertEquals(picked, toc())
    }

    /**
     * Depth-first search for shown TopicTagView instances, in child order.
     */
    private fun tags(view: View): List<TopicTagView> = when (view) {
        is TopicTagView -> listOf(view).filter { it.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { tags(view.getChildAt(it)) }
        else -> emptyList()
    }
}
