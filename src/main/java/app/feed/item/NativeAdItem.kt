package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

/** A native ad from the app's ad server, shown as a story card with its sponsor. */
class NativeAdItem(adHolder: AdManager2.AdHolder) : AdItem<AdManager2.AdHolder>(ViewType.AD_CONSTRUCTED_NATIVE, adHolder)
