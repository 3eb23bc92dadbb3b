package app.feed.item

import app.util.copyImages
import app.util.sourceLabel
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class PostPackageItem(
    item: PostItem<FeedItem>,
    size: ValidItem.Size,
    mediaCount: Int?,
    inGroup: Boolean,
    width: Int,
    height: Int,
    images: List<ValidImage>? = item.images?.take(3)?.copyImages()
) : MediaPackageItem<PostItem<FeedItem>>(item = item, size = size, mediaCount = mediaCount, inGroup = inGroup, width = width, height = height, images = images) {

    override val title: String? = item.title

    override val description: String? = item.excerpt

    /**
     * Exact, case-sensitive match; a null or different quality counts as false.
     */
    override val isHighQuality: Boolean = item.contentQuality == "high"

    override val authorSectionLink: ValidSectionLink? = item.authorSectionLink

    /**
     * Author link title wins, then the source domain. This reads authorSectionLink, so that
     * declaration must stay above this one to be set by the time this line runs.
     */
    override val sourceLabel: String? = authorSectionLink?.title?.sourceLabel ?: item.sourceDomain?.sourceLabel
}
