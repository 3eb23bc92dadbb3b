package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

/** A native ad served through the ad network, built from its unified native ad. */
class DfpNativeAdItem(adHolder: AdManager2.AdHolder) : AdItem<AdManager2.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
