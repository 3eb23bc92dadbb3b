package app.feed.item

import app.feed.PackageItemTypes.PackageItemKind.Type2
import flipboard.service.Section

/**
 * Header item for a profile feed. It carries only the section that the header view binds.
 */
class ProfileHeaderItem(val section: Section) : PackageItem(Type2.FEED_HEADER_PROFILE, false, false, false, null)
