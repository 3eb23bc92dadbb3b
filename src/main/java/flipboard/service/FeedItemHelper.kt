package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink

/**
 * What the item screens need from an item found in a section: the item they show, and the ad
 * targets of that item.
 */
object FeedItemHelper {
    /** The item to show for [item]: a wrapper (a native ad that refers to a post) gives the post. */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = item?.getPrimaryItem()

    /** The ad server's targets for the pages of [item]: the topics the item links to. */
    @JvmStatic
    fun getAdTarget(item: FeedItem?): List<String>? =
            item?.sectionLinks?.filter { it.type == FeedSectionLink.TYPE_TOPIC }?.mapNotNull { it.remoteid }?.takeIf { it.isNotEmpty() }
}
