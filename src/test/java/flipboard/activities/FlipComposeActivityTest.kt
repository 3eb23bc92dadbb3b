/*
 * Drives the compose screen through Robolectric, starting from the intent that
 * IntentUtil.openCompose records, and then reads the target magazine's feed back from the
 * signed-in test server to see what the post created. Each test builds a plain Activity as the
 * caller and builds FlipComposeActivity from the intent it started, so the screen receives exactly
 * the extras the app passes. Photo tests encode a PNG in memory, serve it through the shadow
 * content resolver and return it as the chooser's result. Link tests carry the started intent over
 * into WebViewActivity. Each network step is awaited with signedIn.settle, and results are checked
 * on the first item of the magazine's feed.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import androidx.core.content.FileProvider
import flipboard.SignedInRule
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.IntentUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlipComposeActivityTest {
    /**
     * JUnit needs a public rule field or getter, and a Kotlin property's backing field is private,
     * so the get: target puts the annotation on the getter.
     */
    @get:Rule
    val signedIn = SignedInRule()

    /**
     * The magazine id is prefixed by its service and has its slash percent-encoded. Compose must
     * accept it, because a magazine that is not the user's closes the screen, as the 999 id below
     * shows.
     */
    private val magazineId = "flipboard/magazine%2F1"

    /** Opens compose for [remoteId] the way the section screen's compose action does. */
    private fun openCompose(remoteId: String): FlipComposeActivity {
        // Robolectric records what openCompose starts instead of launching it, and
        // nextStartedActivity hands that intent over and consumes it.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        IntentUtil.openCompose(from, null, remoteId)
        // setup() runs create, start, resume and visible, so the compose views exist before the
        // test looks for them.
        return Robolectric.buildActivity(FlipComposeActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /**
     * Blocks for the feed's first emission. Null items become an empty list, so a missing post
     * makes first() throw NoSuchElementException instead of an NPE.
     */
    private fun magazineItems() = FlipboardManager.instance.flapClient.network.getSectionFeed(magazineId, null, null).blockingFirst().items.orEmpty()

    @Test
    fun aCaptionFlippedIntoTheUsersMagazineLandsThere() {
        val compose = openCompose(magazineId)
        compose.findViewById<EditText>(R.id.flip_button_edit_text).setText("Trying the new bakery")
        compose.findViewById<android.view.View>(R.id.flip_compose_post_button).performClick()
        // Posting needs a server round trip, so the test waits for the screen to finish. The
        // assertion that follows repeats the check, so a post that never finishes fails on that
        // line.
        signedIn.settle { compose.isFinishing }
        assertTrue(compose.isFinishing)
        // The typed caption must come back as the item's stripped excerpt text.
        assertEquals("Trying the new bakery", magazineItems().first().strippedExcerptText)
    }

    @Test
    fun aPickedPhotoIsStoredAndFlippedAsAnImagePost() {
        val compose = openCompose(magazineId)
        compose.findViewById<android.view.View>(R.id.linear_photo_layout).performClick()
        // Idling the paused main looper for 100 ms runs what the click posted, so the chooser
        // intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val chooser = shadowOf(compose).nextStartedActivityForResult
        // receiveResult finds the request code from the chooser's intent, so the code asserted
        // here is the one the screen's result handling sees.
        assertEquals(8282, chooser.requestCode)
        val photo = Uri.parse("content://photos/1")
        // Encodes a 40 by 30 bitmap to PNG bytes, giving the content URI real image data to
        // decode.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Each open of the URI gets a fresh stream over the same bytes, so repeated reads all
        // start at byte 0.
        shadowOf(compose.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        // Delivers the pick as a successful chooser result with the photo's URI as its data.
        shadowOf(compose).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        val post = compose.findViewById<android.view.View>(R.id.flip_compose_post_button)
        // Waits until the first image key is filled, the sign that the photo was stored. Only then
        // must the post button be enabled, with no caption typed.
        signedIn.settle { compose.imageKeys[0].isNotEmpty() }
        assertTrue(post.isEnabled)
        post.performClick()
        signedIn.settle { compose.isFinishing }
        val flipped = magazineItems().first()
        assertEquals("image", flipped.type)
        // The item's sourceURL must equal the key the screen kept, which ties the post to the
        // stored photo.
        assertEquals(compose.imageKeys[0], flipped.sourceURL)
    }

    @Test
    fun anEmptyCaptionWithNoLinkCannotBeFlipped() {
        val compose = openCompose(magazineId)
        compose.findViewById<EditText>(R.id.flip_button_edit_text).setText("")
        // With no text and no link there is nothing to post, so the button must be disabled.
        assertFalse(compose.findViewById<android.view.View>(R.id.flip_compose_post_button).isEnabled)
    }

    @Test
    fun aMagazineThatIsNotTheUsersClosesCompose() {
        // This magazine is not one of the seeded user's, so the screen finishes during setup, and
        // isFinishing is already true on the next line.
        val compose = openCompose("flipboard/magazine%2F999")
        assertTrue(compose.isFinishing)
    }

    @Test
    fun aPageBrowsedFromTheLinkButtonIsFlippedWithItsCaption() {
        val compose = openCompose(magazineId)
        compose.findViewById<android.view.View>(R.id.linear_link_layout).performClick()
        val started = shadowOf(compose).nextStartedActivityForResult
        // The link button starts the web chooser for a result. Its intent is reused below to build
        // WebViewActivity with the same extras.
        assertEquals(4860, started.requestCode)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, started.intent).setup().get()
        // The page is served by the same test server the rule runs, so loading it needs nothing
        // outside the test.
        val page = signedIn.flap.server.baseUrl + "web/night-trains"
        val address = web.findViewById<EditText>(R.id.search_edit_text)
        address.setText(page)
        // Only the ACTION_DOWN of Enter is sent, and that alone must load the typed address.
        address.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // lastLoadedUrl shows the web view was asked to load exactly the typed address.
        assertEquals(page, shadowOf(web.findViewById<android.webkit.WebView>(R.id.choose_link_web_view)).lastLoadedUrl)
        web.findViewById<EditText>(R.id.caption_text).setText("Sleep your way across")
        web.findViewById<android.view.View>(R.id.link_post_button).performClick()
        signedIn.settle { web.isFinishing }
        // RESULT_OK is what the link screen returns once the post went through. The feed read
        // below shows where the post landed.
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        val flipped = magazineItems().first()
        assertEquals(page, flipped.sourceURL)
        assertEquals("Sleep your way across", flipped.caption)
    }

    /** FileProvider keeps the files folder of the first test that used it; each test has its own. */
    @Before
    fun forgetFileProviderFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun aPhotoTakenBackByCancellingASecondPickIsNotFlipped() {
        val compose = openCompose(magazineId)
        val photoButton = compose.findViewById<android.view.View>(R.id.linear_photo_layout)
        photoButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val chooser = shadowOf(compose).nextStartedActivityForResult
        val photo = Uri.parse("content://photos/1")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(compose.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(png) }
        // The first pick succeeds as in the photo test, and its key is awaited before the second
        // pick starts.
        shadowOf(compose).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        signedIn.settle { compose.imageKeys[0].isNotEmpty() }
        photoButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The second chooser is cancelled with no data. The test expects this to drop the earlier
        // photo from the post.
        shadowOf(compose).receiveResult(shadowOf(compose).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        compose.findViewById<EditText>(R.id.flip_button_edit_text).setText("Words only")
        compose.findViewById<android.view.View>(R.id.flip_compose_post_button).performClick()
        signedIn.settle { compose.isFinishing }
        val flipped = magazineItems().first()
        assertEquals("Words only", flipped.strippedExcerptText)
        // Checks only that the type is not image, so any other type for a text post passes.
        assertFalse(flipped.type == "image")
    }

    @Test
    fun theLinkButtonOfASharedMagazineWaitsForItsLookup() {
        val shared = "flipboard/magazine%2F2"
        // Creates the section locally and marks it as a community magazine. Compose then has to
        // look it up on the server before the link button can act.
        FlipboardManager.instance.user.findOrCreateSection(shared, "Photo Club", null, "flipboard", null, false).meta.community = true
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        IntentUtil.openCompose(from, null, shared)
        // Only create() runs, so the click below happens before the screen resumes, while the
        // lookup is still pending.
        val screen = Robolectric.buildActivity(FlipComposeActivity::class.java, shadowOf(from).nextStartedActivity).create()
        val compose = screen.get()
        val link = compose.findViewById<android.view.View>(R.id.linear_link_layout)
        // The group magazine is still being looked up on the server.
        link.performClick()
        // Finishing the lifecycle afterwards lets the pending lookup complete.
        screen.start().resume().visible()
        // Clicks again on every check until one click starts the web chooser, because the early
        // click may have started nothing.
        signedIn.settle { link.performClick(); shadowOf(compose).peekNextStartedActivityForResult() != null }
        val started = shadowOf(compose).nextStartedActivityForResult
        assertEquals(4860, started.requestCode)
        // The chooser must carry the shared magazine's id as remoteId, which shows the lookup did
        // not replace it.
        assertEquals(shared, started.intent.getStringExtra("remoteId"))
    }

    @Test
    fun enterInTheAddressFieldLoadsThePageOnce() {
        val compose = openCompose(magazineId)
        compose.findViewById<android.view.View>(R.id.linear_link_layout).performClick()
        val web = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(compose).nextStartedActivityForResult.intent).setup().get()
        val address = web.findViewById<EditText>(R.id.search_edit_text)
        address.setText(signedIn.flap.server.baseUrl + "web/night-trains")
        address.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // Advancing 500 ms lets the caption row's fade-in run to its end, so its alpha reaches 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val caption = web.findViewById<android.view.View>(R.id.caption_layout)
        assertEquals(1f, caption.alpha)
        // The release of the same Enter key must not count as a second submit.
        address.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // A second load would fade the caption row in again from nothing.
        assertEquals(1f, caption.alpha)
    }
}
