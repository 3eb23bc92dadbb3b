package flipboard.gui

import android.view.View

/**
 * Builds and drives one part of a screen's UI.
 */
interface Presenter {
	/**
	 * The root view this presenter builds and drives.
	 */
	val view: View

	/**
	 * The presenter's view came on screen; [source] tells from where.
	 */
	fun onEnter(source: String)

	/**
	 * The presenter's view went off screen.
	 */
	fun onExit()
}
