/*
 * Package item for a status entry that may point at another feed item. When it does, that item is
 * the wrapped item and gets an ItemWrapper; otherwise the status itself is wrapped.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

class PackageStatusItem(statusItem: StatusItem<FeedItem>, item: ValidItem<FeedItem>?, size: ValidItem.Size, private val position: Int?, inGroup: Boolean)
    : ValidItemPackageItem<ValidItem<FeedItem>>(
        resolveItemType(size, item),
        item ?: statusItem,
        inGroup) {
    val statusItem = statusItem
    val itemWrapper = if (item != null) ItemWrapper(item) else null
    val text = statusItem.text
    /**
     * A position of 3 gives the label "3."; a null position gives no label.
     */
    val positionLabel = position?.let { "$it." }
    val sectionLinks = statusItem.sectionLinks

    companion object {
        /**
         * A section link always maps to the section view. Otherwise an Undefined size falls back
         * to the adapter default, Small picks the small view, and any other size picks the medium
         * one.
         */
        fun resolveItemType(size: ValidItem.Size, item: ValidItem<FeedItem>?): ViewType {
            if (item is SectionLinkItem) {
                return ViewType.ITEM_STATUS_SECTION
            }
            val resolvedSize = if (size == ValidItem.Size.Undefined) PackageFeedAdapter.defaultSize else size
            return if (resolvedSize == ValidItem.Size.Small) ViewType.ITEM_STATUS_SMALL else ViewType.ITEM_STATUS_MEDIUM
        }
    }
}
