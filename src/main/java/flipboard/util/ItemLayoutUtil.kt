package flipboard.util

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem

/** How large an item may be drawn in a list. */
object ItemLayoutUtil {
    /**
     * An item takes a whole page when its picture may fill the screen and is at least half the
     * size of the display both ways, so it is not blown up.
     */
    fun canShowFullPage(item: ValidItem<FeedItem>, image: ValidImage?, displayWidth: Int, displayHeight: Int): Boolean {
        // A 540x960 image passes on a 1080x1920 display, a 539-wide one does not; sections never
        // take a whole page.
        return image != null && image.canShowFullBleed && !item.legacyItem.isSection
                && image.originalWidth * 2 >= displayWidth && image.originalHeight * 2 >= displayHeight
    }
}
