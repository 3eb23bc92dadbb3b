/*
 * Adapts an audio item for the package feed, handing its layout values on to MediaPackageItem with
 * the album art as the only image unless images is passed.
 */
package app.feed.item

import app.util.sourceLabel
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class AudioPackageItem(
        item: AudioItem<FeedItem>,
        size: ValidItem.Size,
        mediaCount: Int?,
        hasCaption: Boolean,
        totalHorizontalPadding: Int,
        cellHeightDelta: Int,
        images: List<ValidImage>? = item.albumArtImage?.let { listOf(it) }) : MediaPackageItem<AudioItem<FeedItem>>(item, size, mediaCount, hasCaption, totalHorizontalPadding, cellHeightDelta, images) {

    // Null parts are skipped, so artist "A" with a null title gives "A", and both null give an
    // empty string.
    override val title: String = listOfNotNull(item.artist, item.title).joinToString(" - ")

    override val description: String? = item.description

    override val isHighQuality: Boolean = item.contentQuality == "high"

    override val authorSectionLink: ValidSectionLink? = item.authorSectionLink

    // The author link's title is preferred, and the source domain is used only when that label
    // comes out null.
    override val sourceLabel: String? = authorSectionLink?.title?.sourceLabel
            ?: item.sourceDomain?.sourceLabel
}
