package flipboard.activities

import android.app.Activity
import android.os.Looper
import flipboard.SignedInRule
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.fetchSection
import flipboard.util.VideoActions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** The Travel section's item [id], loaded from the server as the section screen loads it. */
    private fun travelItem(id: String): FeedItem {
        val section = FlipboardManager.instance.user.findSectionById("topic/travel")!!
        fetchSection(section, false, 10)
        signedIn.settle { section.findItemById(id) != null }
        return section.findItemById(id)!!
    }

    /** Opens [item]'s video the way a tap on a video item does (VideoActions). */
    private fun openVideo(item: FeedItem): VideoActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoActions.openVideo(from, "topic/travel", null, item, null, "section", true)
        return Robolectric.buildActivity(VideoActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    private fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aVideoItemPlaysInTheVideoPlayerToItsEnd() {
        val item = travelItem("travel-5")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.h264URL), ShadowMediaPlayer.MediaInfo(6000, 200))
        val video = openVideo(item)
        play(1000)
        assertTrue(video.videoPlayer.isPlaying)
        assertEquals(6000, video.videoPlayer.getDuration())
        play(6000)
        assertTrue(video.isFinishing)
        assertEquals(3, shadowOf(video).resultCode)
        assertTrue(shadowOf(video).resultIntent.getBooleanExtra("result_data_playback_completed", false))
    }

    @Test
    fun aVideoThatCannotBeLoadedClosesThePlayer() {
        val item = travelItem("travel-5")
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.h264URL), IOException("no such video"))
        val video = openVideo(item)
        assertTrue(video.isFinishing)
        assertFalse(shadowOf(video).resultIntent.getBooleanExtra("result_data_playback_completed", true))
    }

    @Test
    fun aPlaybackErrorClosesThePlayerWithoutReportingTheVideoComplete() {
        val item = travelItem("travel-5")
        val media = ShadowMediaPlayer.MediaInfo(6000, 0).apply { scheduleErrorAtOffset(2000, 1, -1004) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.h264URL), media)
        val video = openVideo(item)
        play(1000)
        assertTrue(video.videoPlayer.isPlaying)
        play(2000)
        assertTrue(video.isFinishing)
        assertFalse(shadowOf(video).resultIntent.getBooleanExtra("result_data_playback_completed", true))
    }
}
