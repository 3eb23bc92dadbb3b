package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.Section

/** Header of a community group's feed: its title and description. */
class CommunityHeaderItem(val section: Section) : PackageItem(ViewType.FEED_HEADER_COMMUNITY, false, false, false)
