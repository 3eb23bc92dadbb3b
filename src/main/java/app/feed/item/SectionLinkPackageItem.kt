package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem

/** A link to another section, shown as a row with the section's title and picture. */
class SectionLinkPackageItem(item: SectionLinkItem<FeedItem>, inGroup: Boolean) : ValidItemPackageItem<SectionLinkItem<FeedItem>>(ViewType.ITEM_SECTION, item, inGroup)
