/*
 * Base for package items that wrap a ValidItem; it reports group membership from the inGroup flag
 * and always turns on default spacing and inset.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.ValidItem

abstract class ValidItemPackageItem<T: ValidItem<FeedItem>>(viewType: ViewType, val item: T, private val inGroup: Boolean, invertHorizontalMargins: Boolean = false)
    : PackageItem(viewType, invertHorizontalMargins, true, true), GroupedItem, Collapsible {
    override fun isInGroup(): Boolean = inGroup
}
