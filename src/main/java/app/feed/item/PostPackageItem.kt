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

    override val title: String?
    get() = title2
    private val title2 = item.title

    override val description: String?
    get() = description2
    private val description2 = item.excerpt

    override val isHighQuality: Boolean
    get() = isHighQuality2
    /**
     * Exact, case-sensitive match; a null or different quality counts as false.
     */
    private val isHighQuality2 = item.contentQuality == "high"

    override val authorSectionLink: ValidSectionLink?
    get() = authorSectionLink2
    private val authorSectionLink2 = item.authorSectionLink

    override val sourceLabel: String?
    get() = sourceLabel2
    /**
     * Author link title wins, then the source domain. The getter reads authorSectionLink2, so that
     * declaration must stay above this one to be set by the time this line runs.
     */
    private val sourceLabel2 = authorSectionLink?.title?.sourceLabel ?: item.sourceDomain?.sourceLabel
}
