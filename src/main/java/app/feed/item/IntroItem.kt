/*
 * Wraps a StatusItem as an ITEM_INTRO entry and exposes its text and the title, description and
 * link of its author section link.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.model.ValidSectionLink

class IntroItem(item: StatusItem<FeedItem>) : ValidItemPackageItem<StatusItem<FeedItem>>(ViewType.ITEM_INTRO, item, false) {

    /**
     * Each public getter reads a private copy taken at construction, so it returns null when the
     * status item has no author section link.
     */
    val authorDescription: String?
    get() = authorDescription2
    private val introText = item.text

    val authorTitle: String?
    get() = authorTitle2
    private val authorTitle2 = item.authorSectionLink?.title

    val authorSectionLink: ValidSectionLink?
    get() = authorSectionLink2
    private val authorSectionLink2 = item.authorSectionLink
    private val authorDescription2 = item.authorSectionLink?.description

    val text: String?
        get() = introText
}
