/*
 * View holder for HiddenItem rows. It inflates the hidden-item layout, wires the manage-muted
 * button to the action handler once at creation, and shows the bound item's message.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R

class HiddenItemHolder(parent: ViewGroup, private val actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_hidden_item, parent, false)) {
    private val messageView = itemView.findViewById<TextView>(R.id.package_hidden_item_message)
    private val manageMutedView = itemView.findViewById<View>(R.id.package_hidden_item_manage_muted_sources)

    init {
        manageMutedView.setOnClickListener {
            actionHandler.onManageMuted()
        }
    }

    override fun bind(packageItem: PackageItem) {
        val hiddenItem = packageItem as HiddenItem
        // Line breaks in the resource text become spaces, so the message reads as one run of text.
        messageView.text = itemView.context.getString(hiddenItem.messageResId).replace("\n", " ")
    }
}
