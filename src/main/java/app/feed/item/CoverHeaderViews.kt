package app.feed.item

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.model.toValidSectionLink
import flipboard.service.Section
import flipboard.util.ImageLoader
import java.util.Locale

/**
 * The header of a section that opens on a cover: its picture, title, description and author;
 * a tap on the author opens the author's section.
 */
open class CoverHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(rowLayout(parent.context)) {
    private val layout = itemView as LinearLayout
    private val imageView = FLMediaView(parent.context).also {
        // Half the screen width high, fixed when the holder is created.
        layout.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.displayMetrics.widthPixels / 2))
    }
    protected val titleView = layout.addText(26f, true)
    protected val descriptionView = layout.addText(14f)
    private val authorView = layout.addText(13f, true)
    private var coverItem: CoverItem? = null

    init {
        // Reads the cover from the latest bind. The tap does nothing when there is no author link.
        authorView.setOnClickListener { coverItem?.authorLink?.let { actionHandler.onClickLink(it) } }
    }

    override fun bind(packageItem: PackageItem) {
        val cover = packageItem as CoverItem
        coverItem = cover
        val image = cover.image
        // Visibility is set both ways because the holder is reused for covers with and without a
        // picture.
        if (image != null) {
            imageView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).load(image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
        titleView.setTextOrHide(cover.title)
        descriptionView.setTextOrHide(cover.description)
        authorView.setTextOrHide(cover.coverItem.authorDisplayName)
    }
}

/** A magazine's cover as the list's header; the title is left out when the next story is the cover's own. */
class MagazineHeaderViewHolder(parent: ViewGroup, actionHandler: SectionContainer.ItemActionHandler) : CoverHeaderViewHolder(parent, actionHandler) {
    override fun bind(packageItem: PackageItem) {
        super.bind(packageItem)
        // This must come after super.bind, which sets the title again on each bind and would undo
        // the hiding.
        if ((packageItem as MagazineHeaderItem).coverIsSameItem) {
            titleView.visibility = View.GONE
        }
    }
}

/** The header of a package feed: its title in capitals when [PackageHeaderItem.showTitle] asks for it. */
class PackageHeaderViewHolder(parent: ViewGroup, actionHandler: SectionContainer.ItemActionHandler) : CoverHeaderViewHolder(parent, actionHandler) {
    override fun bind(packageItem: PackageItem) {
        super.bind(packageItem)
        val cover = packageItem as PackageHeaderItem
        // Without showTitle, the title set by super.bind stays as it is, not in capitals.
        if (cover.showTitle) {
            // Capitalisation follows the device's language rules.
            titleView.setTextOrHide(cover.title?.uppercase(Locale.getDefault()))
        }
    }
}

/** The header of a community group's feed: its title and description. */
class CommunityHeaderViewHolder(parent: ViewGroup, actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(rowLayout(parent.context)) {
    private val titleView = (itemView as LinearLayout).addText(26f, true)
    private val descriptionView = (itemView as LinearLayout).addText(14f)
    private var section: Section? = null

    init {
        // The tap does nothing when the section has no valid profile link.
        titleView.setOnClickListener { section?.meta?.profileSectionLink?.toValidSectionLink()?.let { actionHandler.onClickLink(it) } }
    }

    override fun bind(packageItem: PackageItem) {
        val header = packageItem as CommunityHeaderItem
        section = header.section
        titleView.setTextOrHide(header.section.title)
        descriptionView.setTextOrHide(header.section.description)
    }
}
