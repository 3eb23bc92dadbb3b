package flipboard.gui.board

import flipboard.service.Section

/**
 * A page of the home carousel at its current [position]: a followed section or the board
 * creation page that closes the carousel.
 */
sealed class CarouselPage(var position: Int)

/**
 * A section page; [page] holds the view of the section while the pager keeps the page alive.
 */
class SectionCarouselPage(position: Int, val section: Section) : CarouselPage(position) {
    /**
     * Null until a view is set here, so callers must check it before use.
     */
    var page: SectionPage? = null

    override fun toString() = "SectionCarouselPage[$position: ${section.title}]"
}

class BoardCreationPage(position: Int) : CarouselPage(position) {
    override fun toString() = "BoardCreationPage[$position]"
}
