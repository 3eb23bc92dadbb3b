/*
 * Robolectric tests of the crash report content and the image cache. The crash test opens the
 * travel section, then asks the listener the app registered with App Center Crashes for
 * attachments, and checks that the single text attachment names that screen and the signed-in
 * user.
 */
package flipboard.util

import android.app.Activity
import com.microsoft.appcenter.crashes.Crashes
import com.microsoft.appcenter.crashes.CrashesListener
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.SignedInRule
import flipboard.activities.SectionActivity
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherAndCrashTest {
    @get:Rule
    val signedIn = SignedInRule()

    /** The listener the app gave App Center Crashes when it started. */
    private fun crashListener(): CrashesListener {
        // getInstanceListener is not public, so it is made accessible and invoked on the Crashes
        // singleton.
        val getter = Crashes::class.java.getDeclaredMethod("getInstanceListener").apply { isAccessible = true }
        return getter.invoke(Crashes.getInstance()) as CrashesListener
    }

    @Test
    fun aCrashReportCarriesTheUserAndTheScreenEnteredLast() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SectionNavigator.fromSection(FlipboardManager.instance.user.findSectionById("topic/travel")!!).launch(from, "toc")
        Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup()

        // single() fails the test unless exactly one attachment comes back; an empty ErrorReport
        // is enough to get it.
        val attachment = crashListener().getErrorAttachments(ErrorReport()).single()
        assertEquals("additional_info.txt", attachment.fileName)
        val text = String(attachment.data, Charsets.UTF_8)
        assertTrue(text, text.contains("crashInfo: screen: section"))
        assertTrue(text, text.contains("uid: ${FlipboardManager.instance.user.uid}, signed in: true"))
    }

    @Test
    fun theImageCacheReportsItsSize() {
        // Passes for any non-null size, including zero.
        assertNotNull(ImageLoader.cacheSize())
    }
}
