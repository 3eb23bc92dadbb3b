/*
 * Wraps an image feed item for the package feed and settles its display size before the superclass
 * is built. An undefined size goes through resolveSize, using the display dimensions, and the
 * resolved size picks both the view type and the full-page flag passed up. Title and attribution
 * fields are copied out of the item for binding.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

/**
 * The defaulted parameters run in order, so image is set before resolvedSize uses it.
 */
class ImagePackageItem(
	item: ImageItem<FeedItem>,
	size: ValidItem.Size,
	inGroup: Boolean,
	displayWidth: Int,
	displayHeight: Int,
	val image: ValidImage = item.image,
	resolvedSize: ValidItem.Size = resolveSize(item, image, size, displayWidth, displayHeight)
) : ValidItemPackageItem<ImageItem<FeedItem>>(toViewType(resolvedSize), item, inGroup, resolvedSize == ValidItem.Size.FullPage) {

	val title: String? = item.title
	val authorSectionLink: ValidSectionLink? = item.authorSectionLink
	val authorDisplayName: String? = item.authorDisplayName
	val sourceDomain: String? = item.sourceDomain

	companion object {

		/**
		 * Small, Medium and Large share one view type. Any other size, including Undefined, throws
		 * IllegalStateException through error().
		 */
		fun toViewType(size: ValidItem.Size): ViewType {
			return when (size) {
				ValidItem.Size.Small,
				ValidItem.Size.Medium,
				ValidItem.Size.Large -> ViewType.ITEM_IMAGE

				ValidItem.Size.FullPage -> ViewType.ITEM_IMAGE_FULL_PAGE
				else -> error("Undefined size not handled!")
			}
		}
	}
}
