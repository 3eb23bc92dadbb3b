/*
 * Package item holding a sponsor's name and optional image for a sponsor header.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.ValidImage

class SponsorHeaderItem(val name: String, val sponsorImage: ValidImage?) :
    PackageItem(ViewType.SPONSOR_HEADER, false, false, false)
