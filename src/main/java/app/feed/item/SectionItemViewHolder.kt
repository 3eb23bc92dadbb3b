/*
 * Binds a section-link row. Bind keeps the package item and fills a bold 18-size title and a
 * 14-size description. The click listener, set once at construction, reads the kept item to open
 * its link.
 */
package app.feed.item

import android.view.ViewGroup
import android.widget.LinearLayout
import app.util.setTextOrHide
import flipboard.model.toValidSectionLink
import flipboard.service.Section

/** A link to another section: its title and description; a tap opens it. */
class SectionItemViewHolder(private val section: Section, parent: ViewGroup, private val actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(rowLayout(parent.context)) {
    private val titleView = (itemView as LinearLayout).addText(18f, true)
    private val descriptionView = (itemView as LinearLayout).addText(14f)
    private var item: SectionLinkPackageItem? = null

    init {
        // Before the first bind, or when the link does not convert to a valid one, a tap does
        // nothing.
        itemView.setOnClickListener { item?.item?.sectionLink?.toValidSectionLink()?.let { actionHandler.onClickLink(it) } }
    }

    override fun bind(packageItem: PackageItem) {
        val linkItem = packageItem as SectionLinkPackageItem
        item = linkItem
        // The link's own title wins, and the item's title is used when that is null.
        titleView.setTextOrHide(linkItem.item.sectionLink.title ?: linkItem.item.title)
        descriptionView.setTextOrHide(linkItem.item.sectionLink.description)
    }
}
