package flipboard.gui

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu

/**
 * A menu of actions that pops up next to [anchor]; each item runs its action when picked.
 */
class PopupActionMenu(context: Context, anchor: View) {
	private val popupMenu = PopupMenu(context, anchor)
	private val actions = mutableListOf<() -> Unit>()

	init {
		// Looks the action up by item id. An unknown id is ignored, and the click is always
		// consumed.
		popupMenu.setOnMenuItemClickListener { item ->
			actions.getOrNull(item.itemId)?.invoke()
			true
		}
	}

	fun addItem(titleRes: Int, action: () -> Unit) {
		addItem(titleRes, true, action)
	}

	/**
	 * Adds an item that is shown greyed out and cannot be picked unless [enabled].
	 */
	fun addItem(titleRes: Int, enabled: Boolean, action: () -> Unit) {
		// The id is the item's index in actions, and ordering by it keeps items in the order they
		// were added.
		val id = actions.size
		actions.add(action)
		popupMenu.menu.add(0, id, id, titleRes).isEnabled = enabled
	}

	fun show() {
		popupMenu.show()
	}
}
