package flipboard.gui.tabs

/**
 * A pager whose pages show as tabs: a tab strip asks it how to draw the tab of each page.
 */
interface PagerTab {
    /** The kind of the tab of the page at [position] (0: a plain text tab). */
    fun getItemType(position: Int): Int

    /** The share of the strip's width the tab takes (0: as wide as its title). */
    fun getItemSpan(position: Int): Int
}
