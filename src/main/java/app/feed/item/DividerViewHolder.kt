package app.feed.item

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import app.util.getColorCompat

/** The thick divider between two content rows. */
class DividerViewHolder(parent: ViewGroup) : PackageViewHolder(View(parent.context).apply {
    /**
     * The height is fixed at creation. bind changes nothing, so a recycled divider needs no work.
     */
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.package_divider_height_thick))
    setBackgroundColor(parent.context.getColorCompat(R.color.dividerDefault))
}) {
    override fun bind(packageItem: PackageItem) {
        // A divider shows nothing of the item.
    }
}
