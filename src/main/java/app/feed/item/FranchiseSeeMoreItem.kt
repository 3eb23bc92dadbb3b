package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem

/** The "see more" row under a franchise group, opening the franchise's section. */
class FranchiseSeeMoreItem(val franchiseItem: FranchiseItem<FeedItem>) : PackageItem(ViewType.SEE_MORE, false, true, false)
