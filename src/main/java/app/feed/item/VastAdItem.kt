/*
 * Ad item of the VAST view type wrapping an ad manager AdHolder.
 */
package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

class VastAdItem(adHolder: AdManager2.AdHolder) : AdItem<AdManager2.AdHolder>(ViewType.AD_VAST, adHolder)
