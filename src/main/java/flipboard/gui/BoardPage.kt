package flipboard.gui

import android.view.View

/**
 * A page of a board (profile, groups) shown in a tab or dialog.
 */
interface BoardPage {
	/**
	 * BottomNavUiPresenter asks for this once, on the first visit, and keeps the view it gets.
	 */
	fun getView(): View

	/**
	 * The page came on screen; [navFrom] tells from where.
	 */
	fun onEnterPage(navFrom: String)

	/**
	 * The page went off screen.
	 */
	fun onExitPage()
}
