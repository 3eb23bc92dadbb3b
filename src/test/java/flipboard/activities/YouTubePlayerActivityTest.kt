/*
 * Tests the YouTube player screen opened from the Travel section's YouTube item, signed in through
 * SignedInRule. openFerry fetches the section, waits for the item, sends it through VideoActions
 * from a blank activity, checks that the started intent targets the YouTube screen and returns the
 * set-up controller, so tests can drive its lifecycle. Playback state is read from the texts on
 * screen, and toolbar colors from theme attributes.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import flipboard.app.R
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
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class YouTubePlayerActivityTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** The YouTube screen as a tap on the Travel section's YouTube item opens it. */
    private fun openFerry(): ActivityController<YouTubePlayerActivity> {
        val section = FlipboardManager.instance.user.findSectionById("topic/travel")!!
        fetchSection(section, false, 10)
        signedIn.settle { section.findItemById("travel-6") != null }
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoActions.openVideo(from, "topic/travel", null, section.findItemById("travel-6")!!, null, "section", true)
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(YouTubePlayerActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup()
    }

    @Test
    fun aYouTubeItemPlaysInTheYouTubePlayerAndPausesInTheBackground() {
        val controller = openFerry()
        val player = controller.get()
        // The playing text is waited for, and the assertion after it puts the on-screen texts into
        // its failure message.
        signedIn.settle { "Playing ferry-crossing" in texts(player.window.decorView) }
        assertTrue(texts(player.window.decorView).toString(), "Playing ferry-crossing" in texts(player.window.decorView))
        // Pausing the activity through its controller must show the paused text with no settle in
        // between.
        controller.pause()
        assertTrue(texts(player.window.decorView).toString(), "Paused ferry-crossing" in texts(player.window.decorView))
    }

    @Test
    fun theBackArrowAndLikeAreLightOnTheBlackPlayerAndImageScreens() {
        val player = openFerry().get()
        // Inflated with the player as context; each toolbar's own context is then asked for its
        // colors, which takes in any theme the layout applies.
        val image = View.inflate(player, R.layout.detail_item_image, null)
        for (toolbar in listOf(player.findViewById<View>(R.id.toolbar), image.findViewById(R.id.toolbar))) {
            // The back arrow is tinted with colorControlNormal, and Like is written in actionMenuTextColor.
            val color = { attr: Int -> toolbar.context.obtainStyledAttributes(intArrayOf(attr)).getColor(0, 0) }
            val colors = listOf(color(androidx.appcompat.R.attr.colorControlNormal), color(androidx.appcompat.R.attr.actionMenuTextColor))
            // Luminance above 0.5 counts as light against the black screens.
            assertTrue(colors.toString(), colors.all { Color.luminance(it) > 0.5f })
        }
    }

    @Test
    fun thePlayerClosesWhenItIsGivenNothingToPlay() {
        val intent = Intent(FlipboardManager.instance.appContext, YouTubePlayerActivity::class.java)
        // An intent that names no item makes the screen finish during setup.
        val player = Robolectric.buildActivity(YouTubePlayerActivity::class.java, intent).setup().get()
        assertTrue(player.isFinishing)
    }
}
