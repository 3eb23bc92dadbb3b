/*
 * Placeholder shown in place of a hidden package item. It copies the original's width, divider and
 * sticky flags, reads the original's group membership once at construction and carries a message
 * string resource.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.ValidItem

class HiddenItem(
        originalItem: ValidItemPackageItem<out ValidItem<FeedItem>>,
        val messageResId: Int
) : PackageItem(ViewType.HIDDEN_ITEM, originalItem.fullWidth, originalItem.showDivider, originalItem.sticky), GroupedItem, Collapsible {
    @Suppress("UNCHECKED_CAST")
    val originalItem = originalItem as ValidItemPackageItem<ValidItem<FeedItem>>
    private val inGroup = this.originalItem.isInGroup()

    override fun isInGroup(): Boolean {
        return inGroup
    }

}
