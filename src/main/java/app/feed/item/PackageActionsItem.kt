package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType

/** The row at the end of a section that offers to share the section. */
class PackageActionsItem : PackageItem(ViewType.FEED_ACTIONS, false, true, false)
