package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

/** A slot where the ad server had no ad: it takes up no space but counts as a placed ad. */
class NoAdItem(adHolder: AdManager2.AdHolder) : AdItem<AdManager2.AdHolder>(ViewType.AD_NO_AD, adHolder)
