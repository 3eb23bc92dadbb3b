/*
 * Robolectric tests of the install referral path: an INSTALL_REFERRER broadcast is handed straight
 * to ReferredHandler, and the test then checks what it stored in the shared preferences and which
 * screen LaunchActivity opens next. A referral whose link resolves leads to the linked section,
 * while one whose lookup cannot reach the server leaves the usual topic picker. FlapServerRule
 * supplies the server and the settle used to wait for the handler's background work.
 */
package flipboard.service

import android.content.Context
import android.content.Intent
import flipboard.FlapServerRule
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.activities.TopicPickerActivity
import flipboard.app.firstlaunch.FirstLaunchState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.FlapServer
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class InstallReferralTest {
    @get:Rule
    val flap = FlapServerRule()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = FlipboardManager.instance.sharedPreferences

    /**
     * The broadcast the store sends after an install, with [referrer] as the install's query string,
     * handed to the receiver with the app's context (the one the app's core keeps its settings in).
     */
    private fun sendReferrer(referrer: String) {
        // The receiver gets the app's context, so it writes into the same preferences the getter
        // above reads.
        ReferredHandler().onReceive(FlipboardManager.instance.appContext, Intent("com.android.vending.INSTALL_REFERRER")
            .setClass(context, ReferredHandler::class.java).putExtra("referrer", referrer))
    }

    @Test
    fun theReferralLinkIsStoredAndOpenedOnTheFirstLaunch() {
        val link = "flipboard://showSection/topic%2Ftravel?title=Travel"
        sendReferrer("utm_source=briefing&utm_campaign=spring&flipit=" + URLEncoder.encode(link, "UTF-8"))
        // The redirect is stored in the background, so the checks wait until it appears.
        flap.settle { prefs.getString("key_playstore_flipit_redirect", null) != null }
        assertEquals(true, FirstLaunchState.referralResolved)
        assertTrue(prefs.getBoolean("from_briefing", false))
        assertEquals("spring", prefs.getString("campaign", null))

        // The section id arrives decoded: topic%2Ftravel in the link becomes topic/travel in the
        // started intent's extra.
        val next = shadowOf(Robolectric.buildActivity(LaunchActivity::class.java).setup().get()).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component!!.className)
        assertEquals("topic/travel", next.getStringExtra("extra_section_id"))
    }

    @Test
    fun aLinkThatCannotBeLookedUpLeavesTheFirstLaunchAsItIs() {
        // Started and stopped at once, this server leaves a base URL that nothing answers, so the
        // short link cannot be expanded.
        val gone = FlapServer.start(File("stubs/flap-data.json"))
        gone.stop()
        prefs.edit().putString(FlapClient.PREF_BASE_URL, gone.baseUrl).commit()
        sendReferrer("utm_source=store&flipit=" + URLEncoder.encode("https://short.example/abc", "UTF-8"))
        flap.settle { FirstLaunchState.referralResolved == false }
        assertNull(prefs.getString("key_playstore_flipit_redirect", null))

        val next = shadowOf(Robolectric.buildActivity(LaunchActivity::class.java).setup().get()).nextStartedActivity
        // With no redirect stored, the first launch goes on to the topic picker as usual.
        assertEquals(TopicPickerActivity::class.java.name, next.component!!.className)
    }
}
