package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.service.Section

/**
 * The cover of a magazine as the header of its list; [coverIsSameItem] is true when the story
 * after the cover is the cover's own story, so the header leaves out its title.
 */
class MagazineHeaderItem(coverItem: SectionCoverItem<FeedItem>, val section: Section, val coverIsSameItem: Boolean) : CoverItem(ViewType.FEED_HEADER_MAGAZINE, coverItem)
