package flipboard.flip

import android.view.View
import flipboard.toolbox.AndroidUtil

object FlipHelper {
	/**
	 * Makes the flip view at or inside [root] take flips ([active]) or stop taking them; stopping
	 * also ends a flip in progress on the page it was heading to.
	 */
	@JvmStatic
	fun setActive(root: View, active: Boolean) {
		// Nothing happens when root holds no FlipView.
		AndroidUtil.findViewOfType(root, FlipView::class.java)?.setActive(active)
	}
}
