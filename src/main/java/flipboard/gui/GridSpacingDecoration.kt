package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R

/**
 * Even gaps around and between the cells of a grid of [columnCount] columns, so every cell gets the
 * same width.
 */
class GridSpacingDecoration(context: Context, private val columnCount: Int) : RecyclerView.ItemDecoration() {
	private val spacing = context.resources.getDimensionPixelSize(R.dimen.grid_spacing)

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		val position = parent.getChildAdapterPosition(view)
		// A view being removed has no adapter position; its offsets are left as they were passed
		// in.
		if (position == RecyclerView.NO_POSITION) {
			return
		}
		val column = position % columnCount
		// Every cell gives up the same width: with 3 columns and 30 px spacing the left/right
		// insets are 30/10, 20/20 and 10/30, so each gap between and around cells is 30 px.
		outRect.left = spacing - column * spacing / columnCount
		outRect.right = (column + 1) * spacing / columnCount
		// Only the first row gets a top gap. Every row gets a bottom gap, so the space between
		// rows is one spacing, not two.
		if (position < columnCount) {
			outRect.top = spacing
		}
		outRect.bottom = spacing
	}
}
