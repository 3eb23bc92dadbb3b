/*
 * Builds a row with a picture, a bold title, a source line and an inflated action bar. Click
 * listeners are set once, in init, and read the item stored by the latest bind. bind loads the
 * picture, sets the texts and binds the action bar to the same item. The factory chooses the
 * full-page size from the view type.
 */
package app.feed.item

import android.view.ViewGroup
import android.widget.LinearLayout
import app.feed.item.PackageFeedAdapter.Companion.ViewType
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * A picture with its title and who took it; full-page pictures take the height of the screen.
 * A tap opens the picture.
 */
class ImageItemViewHolder private constructor(section: Section, parent: ViewGroup, fullPage: Boolean, private val actionHandler: SectionContainer.ItemActionHandler) : PackageViewHolder(rowLayout(parent.context)) {
    private val layout = itemView as LinearLayout
    private val imageView = FLMediaView(parent.context).also {
        // Example: full page on a 1920 px tall screen gives 1280 px; otherwise a 1080 px wide
        // screen gives 720 px.
        val height = if (fullPage) parent.resources.displayMetrics.heightPixels * 2 / 3 else parent.resources.displayMetrics.widthPixels * 2 / 3
        layout.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
    }
    private val titleView = layout.addText(16f, true)
    private val sourceView = layout.addText(12f)
    /**
     * With attachToRoot true, inflate adds the bar to the row and returns the row itself, so the
     * holder receives the whole row view.
     */
    private val actionBar = ActionBarViewHolder(android.view.LayoutInflater.from(parent.context).inflate(flipboard.app.R.layout.package_image_action_bar, layout, true), actionHandler, false)
    private var imageItem: ImagePackageItem? = null

    init {
        // The listeners read imageItem at tap time, so a recycled holder opens the item it was
        // bound to last; before any bind a tap does nothing.
        itemView.setOnClickListener { view -> imageItem?.let { actionHandler.onClickItem(it.item, view) } }
        sourceView.setOnClickListener { imageItem?.authorSectionLink?.let { actionHandler.onClickLink(it) } }
    }

    override fun bind(packageItem: PackageItem) {
        val item = packageItem as ImagePackageItem
        imageItem = item
        ImageLoader.with(itemView.context).load(item.image).into(imageView)
        titleView.setTextOrHide(item.title)
        // The author's name is preferred, with the source domain as the fallback.
        sourceView.setTextOrHide(item.authorDisplayName ?: item.sourceDomain)
        actionBar.bind(item)
    }

    companion object {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: SectionContainer.ItemActionHandler): ImageItemViewHolder {
            // Only ITEM_IMAGE_FULL_PAGE makes the picture use the screen-height size.
            return ImageItemViewHolder(section, parent, viewType == ViewType.ITEM_IMAGE_FULL_PAGE, actionHandler)
        }
    }
}
