/*
 * Wraps the shared URL in a FeedItem of type "post" and hands it to a FlipSheetView, together with
 * the optional section and the screen it came from. The sheet's root view becomes the whole
 * content. A blank or absent URL finishes at once, without setting a result.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.app.R
import flipboard.gui.FlipSheetView
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager

/**
 * Flips a web address (Intent.EXTRA_TEXT) into one of the user's magazines, full screen: the
 * screen for when the flip sheet cannot be shown over the current one. Ends with RESULT_OK once
 * flipped.
 */
class ShareActivity : FlipboardActivity() {

    override val screenName: String
        get() = "share"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(Intent.EXTRA_TEXT)
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        // Without the extra no section is looked up, and the sheet gets null.
        val section = intent.getStringExtra("extra_section_id")?.let { FlipboardManager.instance.user.findSectionById(it) }
        val item = FeedItem()
        item.setType("post")
        item.setSourceURL(url)
        // Falls back to this screen's own name, "share".
        val navFrom = intent.getStringExtra("flipboard.extra.navigating.from") ?: screenName
        val flipSheet = FlipSheetView(this, section, item, null, navFrom, object : FlipSheetView.FlipDoneListener {
            override fun onFlipped(magazine: Magazine) {
                toast().showSuccess(getString(R.string.flipped_into_format, magazine.title))
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
        flipSheet.setListener(object : FlipSheetView.Listener {
            // Finishing without setResult leaves the caller with Activity.RESULT_CANCELED.
            override fun onCancel() {
                finish()
            }

            override fun onError(message: String) {
                // An error only shows a toast; the screen stays open.
                toast().showError(message)
            }
        })
        setContentView(flipSheet.rootView())
    }
}
