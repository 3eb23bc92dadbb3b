/*
 * Plays items in the video screen under Robolectric's shadow media player, signed in through
 * SignedInRule and its fake servers. travelItem fetches the Travel section and waits for the
 * wanted item. openVideo sends it through VideoActions from a blank activity and builds the video
 * screen from the intent that activity started. play advances the main looper's clock, which is
 * how playback time moves. Each test registers media info, an exception or a scheduled error for
 * the item's URL before opening the screen, so the shadow player has a behavior for that source.
 * The ad test builds a section list instead, lays it out, taps the ad's row and reads the
 * tracking, metric and impression requests the fake ad server received.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.feed.item.VastAdItem
import app.feed.item.PackageFeedAdapter
import flipboard.SignedInRule
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.item.VideoAdItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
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
        // Starts the fetch; the item only appears in the section once the faked server answers,
        // hence the settle.
        fetchSection(section, false, 10)
        signedIn.settle { section.findItemById(id) != null }
        return section.findItemById(id)!!
    }

    /** Opens [item]'s video the way a tap on a video item does (VideoActions). */
    private fun openVideo(item: FeedItem): VideoActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // VideoActions only starts an intent from the blank activity; the next line builds the
        // video screen from it.
        VideoActions.openVideo(from, "topic/travel", null, item, null, "section", true)
        return Robolectric.buildActivity(VideoActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything that falls due.
     */
    private fun play(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun aVideoItemPlaysInTheVideoPlayerToItsEnd() {
        val item = travelItem("travel-5")
        // A 6000 ms video with a 200 ms preparation delay, so after play(1000) it is prepared and
        // playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.h264URL), ShadowMediaPlayer.MediaInfo(6000, 200))
        val video = openVideo(item)
        play(1000)
        assertTrue(video.videoPlayer.isPlaying)
        assertEquals(6000, video.videoPlayer.getDuration())
        // 1000 + 6000 ms passes the 6000 ms end, so completion has fired and the screen has
        // finished.
        play(6000)
        assertTrue(video.isFinishing)
        // Completion is reported through result code 3 together with the playback-completed extra
        // set to true.
        assertEquals(3, shadowOf(video).resultCode)
        assertTrue(shadowOf(video).resultIntent.getBooleanExtra("result_data_playback_completed", false))
    }

    @Test
    fun aVideoThatCannotBeLoadedClosesThePlayer() {
        val item = travelItem("travel-5")
        // Setting this data source throws the IOException, so the screen finishes during setup
        // without playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.h264URL), IOException("no such video"))
        val video = openVideo(item)
        assertTrue(video.isFinishing)
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(shadowOf(video).resultIntent.getBooleanExtra("result_data_playback_completed", true))
    }

    @Test
    fun aPlaybackErrorClosesThePlayerWithoutReportingTheVideoComplete() {
        val item = travelItem("travel-5")
        // A 6000 ms video with no preparation delay and an error scheduled at 2000 ms; play(1000)
        // then play(2000) reaches 3000 ms, past the error but short of the end.
        val media = ShadowMediaPlayer.MediaInfo(6000, 0).apply { scheduleErrorAtOffset(2000, 1, -1004) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.h264URL), media)
        val video = openVideo(item)
        play(1000)
        assertTrue(video.videoPlayer.isPlaying)
        play(2000)
        assertTrue(video.isFinishing)
        assertFalse(shadowOf(video).resultIntent.getBooleanExtra("result_data_playback_completed", true))
    }

    /**
     * Depth-first search returning the first view of the given type, the starting view included.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun aVideoAdPlacedInASectionReportsItsPlaybackToTheAdServer() {
        // The section as a list; the ad's row, not a floating player.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("force_ngl", true).commit()
        GlobalPrefs.getGlobalSharedPrefs().edit().putString("override_enable_persistent_video_ad", "2").commit()
        val vast = signedIn.flint.baseUrl + "vast/"
        // The tracking URLs and the verification script are built on the fake ad server's vast/
        // base, so the requests they cause reach signedIn.flint, where the test reads them.
        signedIn.flint.addAd("""{"ad_type": "native", "impression_value": "imp-trailer", "min_items_before_shown": 2,
            "vendor_verification_scripts": [{"vendorKey": "verifier", "url": "${vast}verify.js"}],
            "item": {"type": "video", "id": "ad-trailer", "title": "The trailer", "h264URL": "${vast}media/trailer.mp4",
                     "metricValues": {"start": "m-start", "midpoint": "m-midpoint", "complete": "m-complete", "pause": "m-pause"},
                     "vast": {"ad": {"trackingEvents": [{"start": ["${vast}start"], "firstQuartile": ["${vast}firstQuartile"], "midpoint": ["${vast}midpoint"],
                              "thirdQuartile": ["${vast}thirdQuartile"], "complete": ["${vast}complete"], "pause": ["${vast}pause"]}]}}}}""")
        // An 8000 ms trailer with no preparation delay; 3000 + 6000 ms of play carries it past its
        // end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${vast}media/trailer.mp4"), ShadowMediaPlayer.MediaInfo(8000, 0))
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSectionId("topic/weekend").launch(from, "toc")
        val screen = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        lateinit var list: RecyclerView
        // The list appears once the section screen has loaded; the settle also stores it in list.
        signedIn.settle { find(screen.window.decorView, RecyclerView::class.java)?.let { list = it } != null }
        val adapter = list.adapter as PackageFeedAdapter
        // Measures and lays out the list at 1080 px by the given height, so it binds rows for that
        // much space.
        fun layOut(height: Int) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, height)
        }
        // Re-lays out a 400 px tall list on each settle round until the adapter holds more than
        // six items.
        signedIn.settle { layOut(400); adapter.itemCount > 6 }
        // A small scroll, after which the next settle waits for a VastAdItem among the adapter's
        // items.
        list.scrollBy(0, 10)
        signedIn.settle { adapter.itemsCopy.any { it is VastAdItem } }
        // A 40000 px height lays out rows down to the ad, so its view holder exists for the lookup
        // below.
        layOut(40000)
        val row = list.findViewHolderForAdapterPosition(adapter.itemsCopy.indexOfFirst { it is VastAdItem })!!.itemView
        find(row, VideoAdItemView::class.java)!!.performClick()

        val video = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // Pausing at 3000 ms into the 8000 ms trailer falls after its first quartile at 2000 ms.
        play(3000)
        // Pause and play again with the controls' button.
        val playPause = video.playbackControls.getChildAt(0)
        // The first tap pauses, which the pause event and metric checks below rely on; the second
        // resumes.
        playPause.performClick()
        playPause.performClick()
        play(6000)
        assertTrue(video.isFinishing)
        val events = listOf("start", "firstQuartile", "midpoint", "pause", "thirdQuartile", "complete")
        // containsAll ignores order and repeats, so the list only needs each event to have arrived
        // at least once.
        signedIn.settle { signedIn.flint.received("tracking").mapNotNull { it["event"]?.single() }.containsAll(events) }
        signedIn.settle { signedIn.flint.metrics.mapNotNull { it["metric_value"]?.single() }.containsAll(listOf("m-start", "m-midpoint", "m-pause", "m-complete")) }
        // The impression value given in the ad's JSON must have been reported to the ad server.
        signedIn.settle { signedIn.flint.impressions.any { it["impression_value"] == listOf("imp-trailer") } }
    }

    @Test
    fun aPlayerOpenedWithoutAVideoClosesAndIsDestroyedCleanly() {
        val intent = Intent(FlipboardManager.instance.appContext, VideoActivity::class.java)
        // A screen finished in onCreate goes straight to onDestroy, without onStart.
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).create()
        assertTrue(video.get().isFinishing)
        // destroy must not throw on a screen that finished in onCreate and never started.
        video.destroy()
    }
}
