/*
 * Cover item for a package feed header, with flags for showing its title and subtitle.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem

class PackageHeaderItem(coverItem: SectionCoverItem<FeedItem>, val showTitle: Boolean, val showSubtitle: Boolean) : CoverItem(ViewType.FEED_HEADER_PACKAGE, coverItem)
