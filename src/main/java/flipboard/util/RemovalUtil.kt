package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.Section

/** Which items can be taken out of a magazine, and under which id. */
object RemovalUtil {
    /**
     * The id that removes [item] from [section]: the id of its flip into the magazine (its social
     * activity id, else the item's own id); null for sections items cannot be taken out of (topics, profiles, ...).
     */
    @JvmStatic
    fun getRemovalId(section: Section, item: FeedItem): String? {
        // A magazine is known by its type, or before its type is loaded by the target flips go to.
        if (!section.isMagazine && section.magazineTarget == null && section.feedType != "board") {
            return null
        }
        // The flip's social activity id is preferred. Without one, the item's own id is used, and
        // that id can be null.
        return item.getFlipboardSocialActivityId() ?: item.getId()
    }
}
