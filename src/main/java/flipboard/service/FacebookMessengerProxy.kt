package flipboard.service

import android.content.Intent
import flipboard.model.FeedItem

/**
 * The app opened from a conversation of the messenger to pick something to send back: while in
 * reply mode, sharing an item sends its link back to that conversation.
 */
object FacebookMessengerProxy {
    private const val MESSENGER_PACKAGE = "com.facebook.orca"

    @JvmStatic
    var isReplyMode = false

    /** Sends the item's link back to the messenger and leaves reply mode. */
    @JvmStatic
    fun shareItem(section: Section, item: FeedItem) {
        // With no source link, nothing is sent and reply mode stays on.
        val url = item.getPrimaryItem().getSourceURL() ?: return
        // Started from the application context, which requires FLAG_ACTIVITY_NEW_TASK.
        val intent = Intent(Intent.ACTION_SEND)
                .setPackage(MESSENGER_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url)
                .putExtra(Intent.EXTRA_SUBJECT, item.getPrimaryItem().getTitle() ?: section.title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Cleared before the activity starts, so reply mode is already off even if startActivity
        // throws.
        isReplyMode = false
        FlipboardManager.instance.appContext.startActivity(intent)
    }
}
