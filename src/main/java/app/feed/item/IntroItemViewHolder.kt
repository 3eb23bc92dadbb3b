/*
 * Inflates the intro layout and shows an IntroItem's text with its author name and description.
 * Taps on the author name go to the action handler.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import app.util.setTextOrHide

class IntroItemViewHolder(
        parent: ViewGroup,
        actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_item_intro, parent, false)) {

    private val introTextView: TextView = itemView.findViewById(R.id.package_item_intro_text)
    private val authorNameView: TextView = itemView.findViewById(R.id.package_item_intro_author_name)
    private val authorDescriptionView: TextView = itemView.findViewById(R.id.package_item_intro_author_description)
    private lateinit var introItem: IntroItem

    init {
        // bind must run first because introItem is lateinit. When the author section link is null,
        // the tap returns without calling the handler.
        authorNameView.setOnClickListener { actionHandler.onAuthorClick(introItem.authorSectionLink ?: return@setOnClickListener) }
    }

    override fun bind(packageItem: PackageItem) {
        // Only IntroItem instances may be bound here; any other PackageItem fails this cast.
        this.introItem = packageItem as IntroItem
        introTextView.text = introItem.text
        authorNameView.setTextOrHide(introItem.authorTitle)
        authorDescriptionView.setTextOrHide(introItem.authorDescription)
    }
}
