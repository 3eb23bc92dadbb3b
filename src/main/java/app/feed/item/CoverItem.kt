/*
 * Gives cover item types values copied once, at construction, from a section cover item, with
 * margin inversion, default spacing and inset all turned off.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.util.getAttributionFromUrl

/**
 * Abstract base holding the properties taken from a section cover item.
 */
abstract class CoverItem(viewType: ViewType,
                         val coverItem: SectionCoverItem<FeedItem>)
    : PackageItem(viewType, false, false, false) {
    val image: ValidImage? = coverItem.image
    /**
     * Attribution falls back in order to the cover item's own, then the image's, then one derived
     * from the image's original URL, and is null when none of these exist.
     */
    val attribution: String? = coverItem.imageAttribution ?: image?.attribution ?: image?.originalURL?.let { getAttributionFromUrl(it) }
    val title: String? = coverItem.title
    val description: String? = coverItem.description
    val authorLink: ValidSectionLink? = coverItem.authorSectionLink
    val authorImage: ValidImage? = coverItem.authorImage
}
