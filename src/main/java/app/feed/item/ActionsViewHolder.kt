package app.feed.item

import android.view.ViewGroup
import android.widget.LinearLayout
import flipboard.app.R

/** The row at the end of a section offering to share the section. */
class ActionsViewHolder(parent: ViewGroup, actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(rowLayout(parent.context)) {
    /**
     * The row does not depend on the item, so text, colour and click are set once here and bind
     * does nothing.
     */
    init {
        val shareView = (itemView as LinearLayout).addText(14f, true)
        shareView.setText(R.string.package_share_section)
        shareView.setTextColor(parent.context.getColor(R.color.brand_red))
        shareView.setOnClickListener { actionHandler.onShareSection(it) }
    }

    override fun bind(packageItem: PackageItem) {
        // The row is the same for every section.
    }
}
