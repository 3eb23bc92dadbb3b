package flipboard.flip

import android.view.View
import android.view.ViewGroup

object FlipHelper {
	/**
	 * Makes the flip view at or inside [root] take flips ([active]) or stop taking them; stopping
	 * also ends a flip in progress on the page it was heading to.
	 */
	@JvmStatic
	fun setActive(root: View, active: Boolean) {
		findFlipView(root)?.setActive(active)
	}

	private fun findFlipView(view: View): FlipView? {
		if (view is FlipView) {
			return view
		}
		if (view is ViewGroup) {
			for (i in 0 until view.childCount) {
				val found = findFlipView(view.getChildAt(i))
				if (found != null) {
					return found
				}
			}
		}
		return null
	}
}
