/*
 * Tears down an ad holder's view by calling destroy on MRAID or web ad views, and otherwise
 * destroys the item's dfpUnifiedNativeAd, if present.
 */
package flipboard.gui.board

import flipboard.gui.MraidAdView
import flipboard.gui.section.item.AdWebContainerView
import flipboard.gui.section.item.AdWebItemView
import flipboard.service.AdManager2

fun AdManager2.AdHolder.destroyAdWebView() {
    when (val adView = this.view) {
        is MraidAdView -> {
            adView.destroy()
        }
        is AdWebItemView -> {
            adView.destroy()
        }
        is AdWebContainerView -> {
            adView.destroy()
        }
        else -> {
            ad.item.dfpUnifiedNativeAd?.destroy()
        }
    }
}
