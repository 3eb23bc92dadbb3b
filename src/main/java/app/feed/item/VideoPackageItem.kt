/*
 * Fills the media card's text fields once, from the video item, when the object is built. By
 * default only the item's first image is kept, or null when the item has none.
 */
package app.feed.item

import app.util.sourceLabel
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

/** A video, shown as a post card with the play icon over its picture. */
class VideoPackageItem(
    item: VideoItem<FeedItem>,
    size: ValidItem.Size,
    mediaCount: Int?,
    inGroup: Boolean,
    width: Int,
    height: Int,
    images: List<ValidImage>? = item.images?.take(1)
) : MediaPackageItem<VideoItem<FeedItem>>(item = item, size = size, mediaCount = mediaCount, inGroup = inGroup, width = width, height = height, images = images) {
    override val title: String? = item.title
    override val description: String? = item.description
    /**
     * Only the exact value "high" counts; null or any other value gives false.
     */
    override val isHighQuality: Boolean = item.contentQuality == "high"
    override val authorSectionLink: ValidSectionLink? = item.authorSectionLink
    override val sourceLabel: String? = item.authorSectionLink?.title?.sourceLabel ?: item.sourceDomain?.sourceLabel
}
