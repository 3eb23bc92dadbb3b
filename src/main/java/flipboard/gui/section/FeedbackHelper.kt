package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Brings a page up to date after the reader comes back from an item opened on it: likes, comments
 * or flips made on the item meanwhile show once its page is laid out again.
 */
class FeedbackHelper {

    private var openedItem: FeedItem? = null
    private var openedFrom: SectionPresenter? = null
    private var leftPage = false

    fun recordClick(item: FeedItem, presenter: SectionPresenter) {
        openedItem = item
        openedFrom = presenter
        leftPage = false
    }

    /** Forgets the item opened, as its page is gone. */
    fun clear() {
        openedItem = null
        openedFrom = null
        leftPage = false
    }

    /**
     * Being hidden and then shown again after a click means the reader came back from the item.
     * The opening page is told once, and then the item is forgotten.
     */
    fun setHidden(hidden: Boolean) {
        val item = openedItem ?: return
        if (hidden) {
            leftPage = true
        } else if (leftPage) {
            openedItem = null
            leftPage = false
            // An item without an id triggers no update.
            item.id?.let { openedFrom?.onGroupChanged(it) }
            openedFrom = null
        }
    }
}
