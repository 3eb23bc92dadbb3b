package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.model.FeedItem

/**
 * The web view client of the app's web screens: web pages ([item]'s, when one is shown) load in the
 * view; any other kind of link (mail, phone, store, another app) is handed to the app that opens it.
 */
open class WebViewClients(protected val activity: Activity, protected val item: FeedItem?) : WebViewClient() {

	/** What a screen with a toolbar over the web view does as pages load. */
	interface ToolbarCallbacks {
		/** A page has loaded: the toolbar is set up for it. */
		fun setupToolbar()

		/** A page has loaded: the toolbar's web menu is set up. */
		fun setupMenu()

		/** Going back reaches the first page again. */
		fun onBackToFirstPage() = Unit
	}

	@JvmField
	protected val log: Logger = Logger.create("web")

	private var toolbarCallbacks: ToolbarCallbacks? = null
	private var firstPageLoaded = false

	fun setToolbarCallbacks(callbacks: ToolbarCallbacks) {
		toolbarCallbacks = callbacks
	}

	/** Closes the screen: a link handed to another app left nothing to show here. */
	open fun finishActivity() {
		activity.finish()
	}

	/** The size of the history when the first page had loaded: going back to it goes no further. */
	open fun setHistoryStartIndex(i: Int) = Unit

	override fun onPageFinished(view: WebView, url: String) {
		super.onPageFinished(view, url)
		if (!firstPageLoaded) {
			firstPageLoaded = true
			// Only the first finished page records the history size; later loads leave it alone.
			setHistoryStartIndex(view.copyBackForwardList().size)
		}
		// The toolbar and menu are set up again after every page.
		toolbarCallbacks?.setupToolbar()
		toolbarCallbacks?.setupMenu()
	}

	override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
		shouldOverrideUrlLoading(view, request.url.toString())

	@Deprecated("Deprecated in Java")
	override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
		val scheme = Uri.parse(url).scheme?.lowercase()
		// Returning false lets the web view load these schemes itself.
		if (scheme == "http" || scheme == "https" || scheme == "about" || scheme == "data") {
			return false
		}
		try {
			activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
			// The screen closes only when the link was the first thing loaded, meaning there is no
			// history and no page behind it.
			if (!view.canGoBack() && view.url == null) {
				finishActivity()
			}
		} catch (e: ActivityNotFoundException) {
			// When no app can open the link, it is only logged. It still counts as handled, so the
			// web view does not try to load it.
			log.warning("no app opens %s", url)
		}
		return true
	}
}
