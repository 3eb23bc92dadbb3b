/*
 * Wraps feed items for the home carousel cover row. It keeps the raw list as the holder's items
 * and also builds a list of wrappers, sorted so that the entry with the largest image comes first.
 * The companion check decides whether a single item is a kind the carousel accepts.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.PostItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem

class CarouselCoverItem(items: List<ValidItem<FeedItem>>) : PackageItem(ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false), ItemsHolder {
    override val items = items
    /**
     * Built once, at construction. For example, images of 100x50 and 80x80 give areas of 5000 and
     * 6400, so the 80x80 one leads.
     */
    val carouselItems = items
            .map {
                ItemWrapper(it)
            }
            .sortedWith(CarouselComparator())

    // Orders wrappers by image area, largest first; wrappers without an image count as zero.
    class CarouselComparator : Comparator<ItemWrapper> {
        override fun compare(first: ItemWrapper, second: ItemWrapper): Int {
            val firstArea = first.image?.let { it.originalWidth * it.originalHeight } ?: 0
            val secondArea = second.image?.let { it.originalWidth * it.originalHeight } ?: 0

            // Comparing second against first reverses the natural order. Equal areas return zero,
            // and the stable sortedWith keeps those entries in input order.
            return secondArea.compareTo(firstArea)
        }
    }

    companion object {
        /**
         * Status items match whatever their type argument is. Any other ValidItem subtype returns
         * false.
         */
        fun isCarouselEligible(item: ValidItem<FeedItem>): Boolean {
            return item is PostItem
                    || item is AudioItem
                    || item is VideoItem
                    || item is AlbumItem
                    || item is ImageItem
                    || item is StatusItem<*>
                    || item is SectionLinkItem
        }
    }
}
