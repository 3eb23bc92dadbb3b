/*
 * Checks that the first-launch flow sends its usage event to a local usage server, and that
 * refused events are sent again. Before each test UsageServer starts and the app's usage address
 * is set to it; FlapServerRule wraps this with the API server and a fresh install.
 * openTheFirstLaunch starts the app and its topic picker, and the tests then read or wait for the
 * events the server received.
 */
package app.usage

import flipboard.FlapServerRule
import flipboard.activities.LaunchActivity
import flipboard.activities.TopicPickerActivity
import flipboard.service.FlipboardManager
import flipboard.service.ServiceConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.UsageServer

@RunWith(RobolectricTestRunner::class)
class UsageTrackerTest {
    @get:Rule
    val flap = FlapServerRule()

    private lateinit var usage: UsageServer

    @Before
    fun pointTheAppAtTheUsageServer() {
        usage = UsageServer.start()
        // The rule's fresh install runs before this, so the address survives it; commit writes
        // synchronously, before any launch.
        FlipboardManager.instance.sharedPreferences.edit().putString(ServiceConfig.PREF_USAGE_URL, usage.url).commit()
    }

    @After
    fun stopTheUsageServer() {
        usage.stop()
    }

    /** Launches the app on a fresh install, which opens the topic picker of the first launch. */
    private fun openTheFirstLaunch() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // On a fresh install the launch screen starts the topic picker, and the assertion fails on
        // any other first screen.
        val picker = shadowOf(launch).nextStartedActivity
        assertEquals(TopicPickerActivity::class.java.name, picker.component!!.className)
        Robolectric.buildActivity(TopicPickerActivity::class.java, picker).setup()
    }

    @Test
    fun theFirstLaunchScreenSendsItsEventStampedWithTheDevice() {
        openTheFirstLaunch()
        // Events an earlier test left unsent may come too: this launch's event is the one of this device.
        val udid = FlipboardManager.instance.getUdid()
        // Keeps only enter events whose properties carry this device's udid; it is a lambda so
        // every call reads the server again.
        val ofThisDevice = { usage.events("enter").filter { it.getAsJsonObject("properties").get("udid")?.asString == udid } }
        flap.settle { ofThisDevice().isNotEmpty() }
        val event = ofThisDevice().first()
        assertEquals("firstlaunch", event.get("event_category").asString)
        assertTrue(event.getAsJsonObject("properties").has("session_id"))
    }

    @Test
    fun eventsTheServerRefusesAreSentAgainWhenTheNetworkComesBack() {
        // The server refuses the next 100 posts and counts them in refused.
        usage.refuseNext(100)
        openTheFirstLaunch()
        flap.settle { usage.refused > 0 }
        // Refusing stops, but nothing is resent yet: the check below finds no accepted event.
        usage.refuseNext(0)
        assertTrue(usage.events("enter").isEmpty())
        // Pausing and resuming the network manager is the network coming back, which is when
        // refused events are sent again.
        FlipboardManager.instance.networkManager.pause()
        FlipboardManager.instance.networkManager.resume()
        flap.settle { usage.events("enter").isNotEmpty() }
        assertEquals("firstlaunch", usage.events("enter").first().get("event_category").asString)
    }
}
