package flipboard.util

import android.app.Activity
import android.net.Uri
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardUrlHandler

/**
 * True when the lengthened link names an address the app can open itself: one of its own
 * `flipboard:` links or a web address.
 */
fun isOpenableFlipboardURL(response: LengthenURLResponse?): Boolean {
    val url = response?.result
    // A null response, a null result or a blank result all give false.
    if (url.isNullOrBlank()) {
        return false
    }
    // The scheme is compared lower-cased, so "HTTPS:" passes. An address without a scheme gives
    // null and fails.
    val scheme = Uri.parse(url).scheme?.lowercase()
    return scheme == "flipboard" || scheme == "http" || scheme == "https"
}

/**
 * Opens the address inside the app (section, item or profile it names); returns whether it was
 * handled.
 */
fun openUrlInFlipboard(activity: Activity, url: String?, navFrom: String, referrer: String?): Boolean {
    // A blank address never reaches FlipboardUrlHandler.
    if (url.isNullOrBlank()) {
        return false
    }
    return FlipboardUrlHandler.handleUrl(activity, Uri.parse(url), navFrom, referrer)
}
