package flipboard.gui

import android.view.View

/**
 * A page of content shown inside a screen's pager or tab.
 */
interface ContentPage {
	fun getView(): View

	/**
	 * The page was opened; [navFrom] tells from where.
	 */
	fun trackNavigation(navFrom: String)

	/**
	 * The page was left.
	 */
	fun onExit()
}
