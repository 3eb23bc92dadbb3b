package flipboard.activities

import android.app.Activity
import android.content.Intent
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.service.FlipboardManager
import flipboard.service.fetchSection
import flipboard.util.VideoActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YouTubePlayerActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    @Test
    fun aYouTubeItemPlaysInTheYouTubePlayerAndPausesInTheBackground() {
        val section = FlipboardManager.instance.user.findSectionById("topic/travel")!!
        fetchSection(section, false, 10)
        signedIn.settle { section.findItemById("travel-6") != null }
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoActions.openVideo(from, "topic/travel", null, section.findItemById("travel-6")!!, null, "section", true)
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(YouTubePlayerActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup()
        val player = controller.get()
        signedIn.settle { "Playing ferry-crossing" in texts(player.window.decorView) }
        assertTrue(texts(player.window.decorView).toString(), "Playing ferry-crossing" in texts(player.window.decorView))
        controller.pause()
        assertTrue(texts(player.window.decorView).toString(), "Paused ferry-crossing" in texts(player.window.decorView))
    }

    @Test
    fun thePlayerClosesWhenItIsGivenNothingToPlay() {
        val intent = Intent(FlipboardManager.instance.appContext, YouTubePlayerActivity::class.java)
        val player = Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup().get()
        assertTrue(player.isFinishing)
    }
}
