/*
 * Tests push handling by calling the messaging service's callbacks directly on a Robolectric-built
 * service. Results are read off the signed-in rule's server and the shadowed notification manager.
 * The token tests check the server's set of push tokens for the signed-in user. The message tests
 * build a RemoteMessage from string pairs, then check which notifications get posted and what
 * their tap intent opens.
 */
package flipboard.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import flipboard.SignedInRule
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.briefing.BriefingRefreshTokenReceiver
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * Getters, not stored values, so each read sees the current application, token and signed-in
     * user.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * result is read directly, without waiting, so the instance id task must already be complete
     * when this runs.
     */
    private val token: String get() = FirebaseInstanceId.getInstance().instanceId.result.token
    private val uid: String get() = FlipboardManager.instance.user.uid

    /**
     * A fresh service is created on each call, so no state carries between messages except what
     * the app keeps elsewhere.
     */
    private fun service(): FlipboardFcmMessagingService = Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get()

    /**
     * Each pair becomes a string extra of the bundle, and that bundle is the message's data.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    /**
     * Every notification posted so far, read through the notification manager's shadow.
     */
    private fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun aNewTokenIsRegisteredWithTheServerForTheSignedInUser() {
        service().onNewToken(token)
        signedIn.settle { token in signedIn.flap.server.pushTokens(uid) }
        // Equality with a one-element set also checks that no other token is registered for the
        // user.
        assertEquals(setOf(token), signedIn.flap.server.pushTokens(uid))
    }

    @Test
    fun theBriefingRefreshBroadcastRegistersTheTokenAgain() {
        // Only the broadcast is sent, so the receiver has to register the token with the server by
        // itself.
        context.sendBroadcast(Intent(context, BriefingRefreshTokenReceiver::class.java))
        signedIn.settle { token in signedIn.flap.server.pushTokens(uid) }
        assertEquals(setOf(token), signedIn.flap.server.pushTokens(uid))
    }

    @Test
    fun aDataMessageIsShownAsANotificationThatOpensItsLink() {
        // dateSent is not a number, yet the notification must still be shown with its title and
        // alert text.
        service().onMessageReceived(message("uid" to uid, "title" to "New in Travel", "alert" to "Night trains are back",
            "actionURL" to "flipboard://showSection/topic%2Ftravel", "dateSent" to "not a number"))
        signedIn.settle { notifications().isNotEmpty() }
        val shown = notifications().single()
        assertEquals("New in Travel", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Night trains are back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The pending intent's shadow keeps the intent it wraps, whose data must be the message's
        // link unchanged.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals("flipboard://showSection/topic%2Ftravel", open.dataString)
    }

    @Test
    fun aTapOnTheNotificationOpensItsLinkedSectionOverTheHome() {
        service().onMessageReceived(message("uid" to uid, "alert" to "Night trains are back", "actionURL" to "flipboard://showSection/topic%2Ftravel"))
        signedIn.settle { notifications().isNotEmpty() }
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        // The tap intent is launched as the app would be, and the shadow records what that launch
        // starts.
        val launched = shadowOf(Robolectric.buildActivity(LaunchActivity::class.java, tap).setup().get())
        // The last started comes first: the section, then the home under it.
        val section = launched.nextStartedActivity
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        // The %2F in the link comes out decoded, giving the section id topic/travel.
        assertEquals("topic/travel", section.getStringExtra("extra_section_id"))
        assertEquals(HomeCarouselActivity::class.java.name, launched.nextStartedActivity.component!!.className)
    }

    @Test
    fun messagesOfTheAttributionSdkAndOfAnotherUserAreNotShown() {
        // Three messages, each of which must be dropped: one keyed by the attribution SDK's
        // purpose, one for another uid, and one carrying expireAt.
        service().onMessageReceived(message("adjust_purpose" to "uninstall detection", "alert" to "ping"))
        service().onMessageReceived(message("uid" to "someone-else", "alert" to "Not for you"))
        service().onMessageReceived(message("uid" to uid, "alert" to "For you", "expireAt" to "1000"))
        // Idling the main looper runs any posted work, so a notification would appear before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications().isEmpty())
    }
}
