/*
 * Starts LaunchActivity under Robolectric against a test server run by FlapServerRule and checks
 * which screen it forwards to. It opens the topic picker on a first launch, a stored referral link
 * instead when one is saved, and home once isFirstLaunch is false. A further test checks that
 * launching fetches the remote flags and that, when the fetch fails, the flags keep their
 * defaults.
 */
package flipboard.activities

import app.experiments.RemoteFlags
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.FlapServerRule
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    /**
     * The rule is exposed through its getter so JUnit can find it.
     */
    @get:Rule
    val flap = FlapServerRule()

    @Test
    fun firstLaunchOpensTheTopicPicker() {
        // Nothing is set beyond the rule, so the app state is that of a first launch.
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val next = shadowOf(controller.get()).nextStartedActivity
        assertEquals(TopicPickerActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun aStoredReferralOpensItsLinkOnceInsteadOfTheTopicPicker() {
        val prefs = FlipboardManager.instance.sharedPreferences
        // Stored the way ReferredHandler stores the lengthened link of an install referral.
        val referral = LengthenURLResponse().apply { result = "flipboard://showSection/topic%2Ftravel?title=Travel" }
        // commit() writes synchronously, so the value is stored before the activity reads it. What
        // is stored is the response's toString output.
        prefs.edit().putString("key_playstore_flipit_redirect", referral.toString()).commit()
        val next = shadowOf(Robolectric.buildActivity(LaunchActivity::class.java).setup().get()).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, next.component!!.className)
        // The section id is taken from the link's path with its encoding undone: topic%2Ftravel
        // becomes topic/travel.
        assertEquals("topic/travel", next.getStringExtra("extra_section_id"))
        // The key is removed once it is used, which is what limits the link to a single opening.
        assertNull(prefs.getString("key_playstore_flipit_redirect", null))
    }

    @Test
    fun aLaterLaunchGoesHome() {
        FlipboardManager.instance.isFirstLaunch = false
        val next = shadowOf(Robolectric.buildActivity(LaunchActivity::class.java).setup().get()).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun theLaunchFetchesTheRemoteFlagsWhichKeepTheirDefaultsWhenTheFetchFails() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // The fetch is expected to have run and failed during setup.
        assertEquals(FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE, FirebaseRemoteConfig.getInstance().info.lastFetchStatus)
        assertTrue(RemoteFlags.isOpenPopupInOriginalWebView)
        assertEquals(-1L, RemoteFlags.similarArticleDelaySeconds)
    }
}
