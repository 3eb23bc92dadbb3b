/*
 * Package item for a group header, holding a franchise item's title and description, the franchise
 * item itself and whether the header is highlighted.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

class GroupHeaderItem(franchiseItem: FranchiseItem<FeedItem>, isHighlighted: Boolean) : PackageItem(ViewType.GROUP_HEADER, false, true, false) {
    val title: String? = franchiseItem.title
    val description: String? = franchiseItem.description

    init {
        franchiseItem.sectionLink
    }

    val franchiseItem = franchiseItem
    val isHighlighted: Boolean = isHighlighted
}
