package flipboard.gui.board

import android.os.Bundle
import flipboard.gui.section.Group
import flipboard.model.FeedItem

/**
 * One section shown as a page of the home carousel, either as a flip pager or as a feed list.
 */
interface SectionPage {
    /** The groups laid out on the page, or null before the page has its content. */
    val groups: List<Group>?

    /** The items of the group in view, or null before the page has its content. */
    val feedItems: List<FeedItem>?

    /**
     * Marks the page as the one the user looks at (or not). With [isSystemHidden] the change comes
     * from the system (pause/resume), so load tracking stays as it is.
     */
    fun setActive(active: Boolean, isSystemHidden: Boolean)

    fun isAtTop(): Boolean

    fun scrollToTop()

    /** The page's state to restore it later, or null when there is none. */
    fun saveState(): Bundle?

    fun onDestroy()
}

/**
 * A [SectionPage] that lays its section out in a flip pager, set up once from an optional saved
 * state.
 */
interface BoardPage : SectionPage {
    /**
     * [bundle] is a state returned by saveState, or null for a fresh start.
     */
    fun setUpPager(bundle: Bundle?)
}
