package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.toValidImage

/**
 * One row of the package feed. [type] is the row's view type; [fullWidth] rows reach the screen's
 * edges, [showDivider] rows take the divider spacing next to content rows and [sticky] rows keep
 * their default spacing.
 */
abstract class PackageItem(
        val type: ViewType,
        val fullWidth: Boolean,
        val showDivider: Boolean,
        val sticky: Boolean
) {
    /** True for rows that are kept apart from their neighbours by a divider row. */
    fun isDivider(): Boolean = PackageFeedAdapter.shouldShowDivider(type.ordinal)

    /**
     * Both sides follow the same flag, so a divider row sits above and below.
     */
    fun hasDividerAbove(): Boolean = showDivider

    fun hasDividerBelow(): Boolean = showDivider
}

/** A content row: counted as one story when ads are spaced out. */
interface Collapsible

/** A row showing several items at once. */
interface ItemsHolder {
    val items: List<ValidItem<FeedItem>>
}

/**
 * What a small card shows of an item: its title, first image, publisher and the publisher's
 * avatar.
 */
class ItemWrapper(val item: ValidItem<FeedItem>) {
    val title: String? = item.title
    /**
     * Image items use their own picture. Others take the story's first picture when it converts to
     * a ValidImage, else null.
     */
    val image: ValidImage? = if (item is ImageItem) item.image else item.legacyItem.getAvailableImage()?.toValidImage()
    /**
     * The author section's title comes first, then the author's name, then the domain.
     */
    val publisherName: String? = item.authorSectionLink?.title ?: item.legacyItem.authorDisplayName ?: item.sourceDomain
    val avatar: ValidImage? = item.authorSectionLink?.image
}
