package flipboard.util

import app.rx.ApiSubscriber
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.schedulers.Schedulers

/**
 * Tells the server that the user does not want to see an item (by its address) in a section, so
 * the item stays out of the section's feed; the callback learns whether the server took it.
 */
object ItemHider {

    interface Callback {
        fun onResult(item: FeedItem, success: Boolean)
    }

    /** Hides an item still on screen; the callback decides what to do with it. */
    @JvmStatic
    fun hide(section: Section, item: FeedItem, callback: Callback) {
        // Sends the same request as dismiss; the two differ only in what callers do with the item.
        sendNegativePreference(section, item, callback)
    }

    /** Dismisses an item the caller already took off the screen. */
    @JvmStatic
    fun dismiss(section: Section, item: FeedItem, callback: Callback) {
        sendNegativePreference(section, item, callback)
    }

    private fun sendNegativePreference(section: Section, item: FeedItem, callback: Callback) {
        // Keyed by the item's source URL and the current time. The callback runs off the main
        // thread, so it must switch threads before touching views; a failed request reports false.
        FlipboardManager.instance.flapClient.network
                .negativePreferences("url", item.getSourceURL(), section.remoteId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .doOnNext { callback.onResult(item, it.success) }
                .doOnError { callback.onResult(item, false) }
                .subscribe(ApiSubscriber())
    }
}
