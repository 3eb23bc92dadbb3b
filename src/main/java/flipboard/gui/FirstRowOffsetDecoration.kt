package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Pushes the first row of a grid of [columnCount] columns down by [offset] pixels, leaving room for
 * a bar drawn over the top of the list.
 */
class FirstRowOffsetDecoration(private val columnCount: Int, private val offset: Int) : RecyclerView.ItemDecoration() {
	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		val position = parent.getChildAdapterPosition(view)
		// The first columnCount positions form the top row. NO_POSITION gets no offset.
		if (position != RecyclerView.NO_POSITION && position < columnCount) {
			outRect.top = offset
		}
	}
}
