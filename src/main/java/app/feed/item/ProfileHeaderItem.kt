/*
 * Carries a section into the feed as its profile header row.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.Section

class ProfileHeaderItem(val section: Section) : PackageItem(ViewType.FEED_HEADER_PROFILE, false, false, false)
