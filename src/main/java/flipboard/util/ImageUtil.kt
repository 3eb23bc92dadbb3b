package flipboard.util

import flipboard.model.FeedItem

/** What can be done with an item's picture. */
object ImageUtil {
    /** The item has a picture whose owner lets readers keep a copy. */
    @JvmStatic
    fun canSaveImage(item: FeedItem): Boolean {
        val image = item.getPrimaryItem().getAvailableImage() ?: return false
        // The save permission alone is not enough; getImage() must be non-null too.
        return image.canSaveImage && image.getImage() != null
    }
}
