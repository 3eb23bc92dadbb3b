/*
 * Binds a PackageStatusItem to one of three status layouts, which the companion's create picks by
 * view type. The action bar and attribution rows go to delegate holders. This class fills the
 * number label, the status text with its section links and an optional embedded card for a wrapped
 * item, with its image, avatar and audio play overlay. Click listeners are set once in init and
 * read the item stored by the latest bind.
 */
package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import app.feed.item.SectionContainer.ItemActionHandler
import app.feed.item.PackageFeedAdapter.Companion.ViewType
import app.util.getColorCompat
import app.util.setTextOrHide
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.toTextWithSectionLinks

/**
 * ViewHolder for status items in the section, small and medium-or-large layouts. Some views are
 * optional in the layouts or shown only when the item has content for them.
 */
class StatusItemViewHolder private constructor(
        section: Section,
        rootView: View,
        private val actionHandler: ItemActionHandler,
        isInSectionCover: Boolean)
    : PackageViewHolder(rootView) {

    private val numberView: TextView = rootView.findViewById(R.id.package_item_status_number)
    private val textView: TextView = rootView.findViewById(R.id.package_item_status_text)
    private val embeddedContainer: View = rootView.findViewById(R.id.package_item_status_embedded_container)
    private val embeddedTitle: TextView = rootView.findViewById(R.id.package_item_status_embedded_title)
    private val embeddedAvatar: FLMediaView? = rootView.findViewById(R.id.package_item_status_embedded_avatar)
    private val publisherName: TextView = rootView.findViewById(R.id.package_item_status_embedded_publisher_name)
    private val embeddedImage: FLMediaView = rootView.findViewById(R.id.package_item_status_embedded_image)
    /**
     * Layouts without a separate image container fall back to the image view itself, so showing or
     * hiding this one target works for every layout.
     */
    private val imageContainer: View = rootView.findViewById(R.id.package_item_status_embedded_image_container) ?: embeddedImage
    private val actionBarDelegate: ActionBarViewHolder = ActionBarViewHolder(rootView, actionHandler, false)
    private val attributionDelegate: AttributionViewHolder = AttributionViewHolder(section, rootView, actionHandler, false)
    /**
     * The section-cover layout gets no play overlay; in the other layouts the overlay is built on
     * the embedded play/pause icon.
     */
    private val embeddedPlayPause: AudioPlayOverlayHolder? = if (isInSectionCover) null else AudioPlayOverlayHolder(rootView, R.id.package_item_status_embedded_play_pause_icon, actionHandler)

    /**
     * Replaced on every bind, so the click listeners always act on the item bound most recently.
     */
    private lateinit var statusItem: PackageStatusItem

    init {
        rootView.setOnClickListener { actionHandler.onClickItem(statusItem.statusItem, rootView) }
        // Clicking the embedded card opens the wrapped item rather than the status itself, and
        // does nothing when the status has no wrapper.
        embeddedContainer.setOnClickListener { view ->
            val itemWrapper = statusItem.itemWrapper
            if (itemWrapper != null) {
                actionHandler.onClickItem(itemWrapper.item, view)
            }
        }
    }

    override fun bind(packageItem: PackageItem) {
        packageItem as PackageStatusItem
        this.statusItem = packageItem
        actionBarDelegate.bind(statusItem)
        attributionDelegate.bind(statusItem.statusItem.legacyItem, statusItem.isInGroup())
        // The overlay receives the wrapped item, or null when the status wraps nothing.
        embeddedPlayPause?.setItem(statusItem.itemWrapper?.item)

        numberView.setTextOrHide(packageItem.positionLabel)

        val context = itemView.context
        // The brand red color and a callback that passes each tapped section link to onClickLink
        // go to the link conversion together with the text.
        textView.text = packageItem.text.toTextWithSectionLinks(packageItem.sectionLinks,
                context.getColorCompat(R.color.brand_red)) { sectionLink -> actionHandler.onClickLink(sectionLink) }

        val itemWrapper = statusItem.itemWrapper
        if (itemWrapper != null) {
            embeddedContainer.visibility = View.VISIBLE
            embeddedTitle.text = itemWrapper.title
            publisherName.text = itemWrapper.publisherName

            if (itemWrapper.image != null) {
                imageContainer.visibility = View.VISIBLE
                ImageLoader.with(context)
                        .load(itemWrapper.image)
                        .into(embeddedImage)
            } else {
                imageContainer.visibility = View.GONE
            }

            // Only some layouts have an avatar view; where it exists, it is hidden when the
            // wrapped item has no avatar and otherwise loaded circle-cropped with a default
            // placeholder.
            embeddedAvatar?.let {
                val avatarUrl = itemWrapper.avatar
                if (avatarUrl == null) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    val loader = ImageLoader.with(context)
                    loader.circleCrop()
                    loader.placeholder(R.drawable.avatar_default)
                    loader.load(avatarUrl).into(embeddedAvatar)
                }
            }

            // With an embedded card, the status text is capped at 3 lines; without one it may use
            // up to 10.
            textView.maxLines = 3
        } else {
            embeddedContainer.visibility = View.GONE
            textView.maxLines = 10
        }
    }

    companion object StatusItemFactory {
        fun create(section: Section, viewType: ViewType, parent: ViewGroup, actionHandler: ItemActionHandler): StatusItemViewHolder {
            // ITEM_STATUS_SECTION and ITEM_STATUS_SMALL have their own layouts; every other view
            // type passed here uses the medium-or-large layout.
            val layoutRes = when (viewType) {
                ViewType.ITEM_STATUS_SECTION -> R.layout.package_item_status_section
                ViewType.ITEM_STATUS_SMALL -> R.layout.package_item_status_small
                else -> R.layout.package_item_status_medium_or_large
            }
            val view = LayoutInflater.from(parent.context)
                    .inflate(layoutRes, parent, false)
            // Only the section layout counts as being in a section cover, which leaves it without
            // the audio overlay.
            val isInSectionCover = viewType == ViewType.ITEM_STATUS_SECTION
            return StatusItemViewHolder(section, view, actionHandler, isInSectionCover)
        }
    }
}
