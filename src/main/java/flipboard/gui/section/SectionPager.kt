package flipboard.gui.section

/**
 * Where a paged section stands: the index of the page on screen and the number of pages it has.
 */
class SectionPager(@JvmField var currentPage: Int, @JvmField var pageCount: Int)
