package flipboard.flip

import android.view.View
import android.view.ViewGroup

object FlipUtil {
	/**
	 * Marks a page as the one on screen or as one waiting off screen: an off-screen page and its
	 * views are hidden from accessibility services and cannot take focus.
	 */
	@JvmStatic
	fun setPageVisible(page: View, visible: Boolean) {
		page.importantForAccessibility = if (visible) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
		// Only a view group has descendants whose focus can be blocked.
		if (page is ViewGroup) {
			// Blocking keeps keyboard focus off pages that are translated out of sight.
			page.descendantFocusability = if (visible) ViewGroup.FOCUS_AFTER_DESCENDANTS else ViewGroup.FOCUS_BLOCK_DESCENDANTS
		}
	}
}
