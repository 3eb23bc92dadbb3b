package app.feed.item

import flipboard.service.AdManager2

/**
 * Ad item for the VAST ad type.
 */
class AdItem2(adHolder: AdManager2.AdHolder) : AdItem<AdManager2.AdHolder>(COMImage.Type.AD_VAST, adHolder)
