package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The app's web view, with JavaScript and page storage on, as the pages the app opens need them.
 */
open class FLWebView @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {
	init {
		settings.javaScriptEnabled = true
		settings.domStorageEnabled = true
	}

	/** Told of each scroll: the new position, whether scrollTo made it, and whether the end is reached. */
	interface ScrollListener {
		fun onScroll(l: Int, t: Int, isFromScrollTo: Boolean, isAtBottom: Boolean)
	}

	@JvmField
	var scrollListener: ScrollListener? = null

	/** The item whose page is shown; its title describes the view. */
	@JvmField
	var clickableItem: flipboard.model.ValidClickableItem? = null

	/**
	 * The title if the item is a ValidItem, otherwise the description set the usual way.
	 */
	override fun getContentDescription(): CharSequence? = (clickableItem as? flipboard.model.ValidItem<*>)?.title ?: super.getContentDescription()

	private var inScrollTo = false

	override fun scrollTo(x: Int, y: Int) {
		// True only while scrollTo runs. finally clears it even if super throws.
		inScrollTo = true
		try {
			super.scrollTo(x, y)
		} finally {
			inScrollTo = false
		}
	}

	override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
		super.onScrollChanged(l, t, oldl, oldt)
		// Content height times scale, minus the view height, is the last top position. For
		// example, 2000 × 1.5 − 1000 = 2000.
		val bottom = (contentHeight * scale).toInt() - height
		scrollListener?.onScroll(l, t, inScrollTo, t >= bottom)
	}
}
