/*
 * Base class for media posts in a package feed. It settles a display size from the item, its first
 * image, the requested size and the width and height. That size picks the view type and the
 * full-page flag passed to ValidItemPackageItem. Subclasses supply the title, description, source
 * and author data, and the images list and media count are kept as given.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

abstract class MediaPackageItem<T : ValidItem<FeedItem>>(
    item: T,
    size: ValidItem.Size,
    private val mediaCount: Int?,
    inGroup: Boolean,
    width: Int,
    height: Int,
    private val images: List<ValidImage>?,
    resolvedSize: ValidItem.Size = resolveSize(item, images?.firstOrNull(), size, width, height)
) : ValidItemPackageItem<T>(MediaPackageItem.toPackageItemType(resolvedSize), item, inGroup, resolvedSize == ValidItem.Size.FullPage) {

    abstract val authorSectionLink: ValidSectionLink?

    abstract val description: String?

    fun getImages(): List<ValidImage>? {
        return images
    }

    fun getMediaCount(): Int? {
        return mediaCount
    }

    abstract val sourceLabel: String?

    abstract val title: String?

    abstract val isHighQuality: Boolean

    companion object {
        /**
         * Maps each of the four concrete sizes to its post view type. Any other Size value throws,
         * so the resolved size must be one of these four.
         */
        fun toPackageItemType(size: ValidItem.Size): ViewType {
            return when (size) {
                ValidItem.Size.Small -> ViewType.ITEM_POST_SMALL
                ValidItem.Size.Medium -> ViewType.ITEM_POST_MEDIUM
                ValidItem.Size.Large -> ViewType.ITEM_POST_LARGE
                ValidItem.Size.FullPage -> ViewType.ITEM_POST_FULL_PAGE
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }
}
