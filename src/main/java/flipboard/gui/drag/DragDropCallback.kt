package flipboard.gui.drag

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Lets the items of a list or grid be dragged onto other positions. Items move in every direction
 * in a grid and along the scroll axis in a list; while an item is dragged over another the listener
 * moves it there, and on release it learns where the drag started and ended.
 */
class DragDropCallback(
	private val listener: Listener,
	private val layoutManager: RecyclerView.LayoutManager,
	private val longPressToDrag: Boolean
) : ItemTouchHelper.Callback() {

	interface Listener {
		/**
		 * [draggedViewHolder] is being dragged over [hoverOverViewHolder].
		 */
		fun onItemDraggedOver(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)

		/**
		 * The item dragged from [draggedItemPosition] was released at [dropPosition].
		 */
		fun onItemDropped(draggedItemPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)

		fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean

		/**
		 * The drag state changed to one of ItemTouchHelper's ACTION_STATE_* values.
		 */
		fun onDragStateChanged(state: Int)
	}

	/**
	 * NO_POSITION whenever no drag is under way.
	 */
	private var dragStartPosition = RecyclerView.NO_POSITION

	override fun isLongPressDragEnabled(): Boolean = longPressToDrag

	override fun isItemViewSwipeEnabled(): Boolean = false

	override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
		// Zero flags keep ItemTouchHelper from picking the item up at all.
		if (!listener.canDrag(viewHolder)) {
			return 0
		}
		val dragFlags = when {
			// Grid items move in every direction. Lists move along their orientation, and any
			// other layout manager in every direction.
			layoutManager is GridLayoutManager -> ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
			layoutManager is LinearLayoutManager && layoutManager.orientation == RecyclerView.HORIZONTAL -> ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
			layoutManager is LinearLayoutManager -> ItemTouchHelper.UP or ItemTouchHelper.DOWN
			else -> ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
		}
		// Swipe flags are 0, so only dragging is possible.
		return makeMovementFlags(dragFlags, 0)
	}

	/**
	 * Items that cannot be dragged are never a drop target either, so a drag never displaces them.
	 */
	override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
		listener.canDrag(target)

	override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
		listener.onItemDraggedOver(viewHolder, target)
		// Returning true tells ItemTouchHelper the move happened. The listener must already have
		// moved the item in the adapter, or later positions drift.
		return true
	}

	override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
		// Swiping is disabled, so this is never called.
	}

	override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
		super.onSelectedChanged(viewHolder, actionState)
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
			// Kept at drag start because every move changes the holder's adapter position.
			dragStartPosition = viewHolder.adapterPosition
		}
		listener.onDragStateChanged(actionState)
	}

	override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
		super.clearView(recyclerView, viewHolder)
		val start = dragStartPosition
		// Reset before reporting, so a further clearView without a new drag reports nothing.
		dragStartPosition = RecyclerView.NO_POSITION
		val end = viewHolder.adapterPosition
		if (start != RecyclerView.NO_POSITION && end != RecyclerView.NO_POSITION) {
			// Both holder arguments are the dragged holder, which by now sits at end. A drop where
			// it started is reported too, with start equal to end.
			listener.onItemDropped(start, viewHolder, end, viewHolder)
		}
	}
}
