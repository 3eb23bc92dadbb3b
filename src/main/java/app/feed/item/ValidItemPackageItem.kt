package app.feed.item

import app.feed.item.PackageItemTypes.PackageItemKind.Type2
import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * Base for items wrapping a valid feed item; always uses default spacing and allows inset, and can
 * be grouped.
 */
abstract class ValidItemPackageItem<T: ValidItem<FeedItem>>(viewType: Type2, val item: T, override val isInGroup: Boolean, invertHorizontalMargins: Boolean = false)
    : PackageItem(viewType, invertHorizontalMargins, true, true), Groupable2, Groupable
