/*
 * Builds the "See more" row once, with fixed red text. Bind only keeps the see-more item, which
 * the click listener reads on a tap.
 */
package app.feed.item

import android.view.ViewGroup
import flipboard.app.R
import flipboard.model.toValidSectionLink

/** "See more" under a franchise group: opens the franchise's section. */
class SeeMoreViewHolder(parent: ViewGroup, actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(rowLayout(parent.context)) {
    private val textView = (itemView as android.widget.LinearLayout).addText(14f, true)
    private var item: FranchiseSeeMoreItem? = null

    init {
        textView.setText(R.string.package_see_more)
        textView.setTextColor(parent.context.getColor(R.color.brand_red))
        // Until bind has run, or when the franchise has no section link, a tap does nothing.
        itemView.setOnClickListener { item?.franchiseItem?.sectionLink?.let { actionHandler.onClickLink(it) } }
    }

    override fun bind(packageItem: PackageItem) {
        item = packageItem as FranchiseSeeMoreItem
    }
}
