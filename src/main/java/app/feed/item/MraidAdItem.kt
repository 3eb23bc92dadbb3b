package app.feed.item

import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.service.AdManager2

/** A web (MRAID) ad; full-bleed ads take the whole page. */
class MraidAdItem(adHolder: AdManager2.AdHolder) : AdItem<AdManager2.AdHolder>(
        if (adHolder.ad.item?.isMraidFullBleed == true) ViewType.AD_MRAID_FULL_PAGE else ViewType.AD_MRAID, adHolder, adHolder.ad.item?.isMraidFullBleed == true)
