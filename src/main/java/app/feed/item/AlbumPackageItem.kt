package app.feed.item

import app.util.sourceLabel
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class AlbumPackageItem(
    item: AlbumItem<FeedItem>,
    size: ValidItem.Size,
    mediaCount: Int?,
    inGroup: Boolean,
    width: Int,
    height: Int,
    images: List<ValidImage>? = item.images.take(3)
) : MediaPackageItem<AlbumItem<FeedItem>>(item = item, size = size, mediaCount = mediaCount, inGroup = inGroup, width = width, height = height, images = images) {

    override val title: String?
    get() = title2
    private val title2 = item.title

    override val description: String?
    get() = description2
    private val description2 = item.description

    override val isHighQuality: Boolean
    get() = isHighQuality2
    /**
     * Exact, case-sensitive match; any other or null quality counts as not high.
     */
    private val isHighQuality2 = item.contentQuality == "high"

    override val authorSectionLink: ValidSectionLink?
    get() = authorSectionLink2
    private val authorSectionLink2 = item.authorSectionLink

    override val sourceLabel: String?
    get() = sourceLabel2
    /**
     * Uses the author link title first and falls back to the source domain only when that title or
     * link is null. This reads authorSectionLink through its getter, so authorSectionLink2 must
     * stay declared above this line or the getter returns null during construction.
     */
    private val sourceLabel2 = authorSectionLink?.title?.sourceLabel ?: item.sourceDomain?.sourceLabel
}
