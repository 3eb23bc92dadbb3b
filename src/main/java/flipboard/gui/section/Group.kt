package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * The items of a section laid out together on one flip page, in feed order.
 */
class Group(val items: List<FeedItem>) {

    /** True when the page holds the item with this id, or a group item holding it. */
    fun contains(itemId: String): Boolean =
            items.any { it.id == itemId || it.items?.any { child -> child.id == itemId } == true }
}
