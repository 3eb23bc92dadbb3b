package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/** A web ad shown as one item of a page: the ad's markup in a web view. */
@SuppressLint("SetJavaScriptEnabled")
class AdWebItemView(context: Context) : WebView(context) {
    init {
        // Scripts are enabled so the ad markup can run them; the lint warning for this is
        // suppressed.
        settings.javaScriptEnabled = true
    }
}
