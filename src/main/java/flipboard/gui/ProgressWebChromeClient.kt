package flipboard.gui

import android.webkit.WebChromeClient
import android.webkit.WebView
import flipboard.model.FeedItem

/**
 * Follows how far the page of a web view has loaded; [progress] is the last percentage reported.
 */
open class ProgressWebChromeClient @JvmOverloads constructor(
	/** The item whose page loads, if there is one. */
	protected val item: FeedItem? = null
) : WebChromeClient() {
	/**
	 * The last percentage reported, from 0 to 100; it is 0 before any report.
	 */
	var progress = 0
		private set

	override fun onProgressChanged(view: WebView, newProgress: Int) {
		progress = newProgress
		// Keeps the default handling.
		super.onProgressChanged(view, newProgress)
	}
}
