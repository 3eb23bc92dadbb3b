package app.feed.item

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * View holder for a [PackageItem] / [ViewType].
 */
abstract class PackageViewHolder(
	itemView: View
) : RecyclerView.ViewHolder(itemView) {

	/**
	 * Called on every rebind with the item for this holder's view type; implementations must reset
	 * all view state.
	 */
	abstract fun bind(packageItem: PackageItem)
}
