/*
 * View holder for a group header row. Binding stores the GroupHeaderItem, fills in the title and
 * subtitle, and decides whether to show the opt-out control. The click listener set at creation
 * reads the stored item, so it acts on whichever item was bound last.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import app.util.setTextOrHide

class PackageGroupHeaderHolder(
        parent: ViewGroup,
        private val actionHandler: SectionContainer.ItemActionHandler
) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)) {
    /**
     * Set only by bind. Reading it before the first bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var groupHeaderItem: GroupHeaderItem
    private val titleView = itemView.findViewById<TextView>(R.id.package_group_header_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_group_header_subtitle)
    private val optOutView = itemView.findViewById<View>(R.id.package_group_header_opt_out)

    init {
        optOutView.setOnClickListener { actionHandler.onOptOut(groupHeaderItem.franchiseItem) }
    }

    override fun bind(packageItem: PackageItem) {
        groupHeaderItem = packageItem as GroupHeaderItem
        titleView.text = groupHeaderItem.title
        // A highlighted header replaces its description with the fixed disclaimer string.
        val subTitle = if (groupHeaderItem.isHighlighted) {
            itemView.context.getString(R.string.button_sdk_commission_disclaimer)
        } else {
            groupHeaderItem.description
        }
        subtitleView.setTextOrHide(subTitle)
        // Opt-out is visible only when there is a title and the franchise's legacy item has an
        // opt-out section link. If either is null, the control is GONE.
        optOutView.visibility = if (groupHeaderItem.title != null && groupHeaderItem.franchiseItem.legacyItem.optOutSectionLink != null) View.VISIBLE else View.GONE
    }
}
