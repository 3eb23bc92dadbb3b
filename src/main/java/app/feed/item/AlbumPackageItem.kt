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

    override val title: String? = item.title

    override val description: String? = item.description

    /**
     * Exact, case-sensitive match; any other or null quality counts as not high.
     */
    override val isHighQuality: Boolean = item.contentQuality == "high"

    override val authorSectionLink: ValidSectionLink? = item.authorSectionLink

    /**
     * Uses the author link title first and falls back to the source domain only when that title or
     * link is null. This reads authorSectionLink, so that property must stay declared above this
     * line or it reads null during construction.
     */
    override val sourceLabel: String? = authorSectionLink?.title?.sourceLabel ?: item.sourceDomain?.sourceLabel
}
