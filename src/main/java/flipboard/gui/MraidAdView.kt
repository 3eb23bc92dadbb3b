package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.FeedItem
import flipboard.mraid.MraidScriptLoader

/**
 * A web (MRAID) ad: the ad's markup with the MRAID script in front of it, at most [maxHeight]
 * pixels high when given. The loaded callback runs once the page has finished loading.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class MraidAdView(context: Context, private val maxHeight: Int?) : WebView(context) {
    private var onLoaded: (() -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Cleared after the first call, so the callback runs once even if more pages
                // finish loading later.
                onLoaded?.invoke()
                onLoaded = null
            }
        }
    }

    fun setOnMraidViewLoaded(callback: () -> Unit) {
        onLoaded = callback
    }

    /** Loads the ad's markup. */
    fun setAd(item: FeedItem) {
        val script = MraidScriptLoader.loadScript(context)
        // The MRAID script sits in the head so it runs before the ad markup. A null markup gives
        // an empty body.
        val html = "<html><head><script>$script</script></head><body style=\"margin:0\">${item.script.orEmpty()}</body></html>"
        // Relative URLs in the markup resolve against the item's source URL.
        loadDataWithBaseURL(item.sourceURL, html, "text/html", "UTF-8", null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val limit = maxHeight
        // AT_MOST caps the height at maxHeight whatever the parent offers.
        val heightSpec = if (limit != null) MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST) else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
