package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

/** The space a floating video ad leaves in the list while it plays over the rows. */
class PersistentVideoAdItem(adHolder: AdManager2.AdHolder) : AdItem<AdManager2.AdHolder>(ViewType.AD_SHADOW, adHolder, true)
