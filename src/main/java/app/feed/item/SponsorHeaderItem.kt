package app.feed.item

import app.feed.item.PackageItemTypes.PackageItemKind.Type2
import flipboard.model.ValidImage

/**
 * Header row naming the sponsor, with an optional image.
 */
class SponsorHeaderItem(val name: String, val sponsorImage: ValidImage?) :
    PackageItem(Type2.SPONSOR_HEADER, false, false, false)
