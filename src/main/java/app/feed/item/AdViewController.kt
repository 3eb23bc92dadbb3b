package app.feed.item

import android.view.View
import app.adsession.NativeAdSession
import app.feed.item.SectionContainer.AdActionListener
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2

/**
 * Bridges package ad events to ad measurement and tracking; holds at most one measurement session
 * at a time.
 */
class AdViewController(private val activity: FlipboardActivity, private val adManager: AdManager) : AdActionListener {

    private var verificationSession: NativeAdSession? = null

    override fun startVerification(ad: Ad, adView: View) {
        // A session is created only when the ad carries verification scripts, isn't a DFP native
        // or "facebook" ad, and hasn't logged an impression yet; otherwise any earlier session is
        // replaced with null.
        verificationSession = ad.vendor_verification_scripts?.let { scripts ->
            if (ad.item.dfpUnifiedNativeAd == null && ad.sub_type != "facebook" && !ad.impressionLogged) {
                NativeAdSession.createSession(adView, activity, scripts)
            } else {
                null
            }
        }
    }

    override fun endVerification(ad: Ad) {
        // Finishing the session here and then dropping the reference means a later trackImpression
        // passes no session.
        verificationSession?.finishSession()
        verificationSession = null
    }

    override fun trackImpression(ad: Ad) {
        // The session is started before being handed to impression tracking, so the tracker
        // fires its impression event on a running session.
        verificationSession?.startSession()
        adManager.trackImpression(ad, ad.impression_tracking_urls, AdManager2.AdEvent.IMPRESSION, verificationSession)
    }

    override fun handleClick(ad: Ad) {
        // Click data comes from the item the ad refers to when there is one, falling back to the
        // ad's own item.
        val feedItem = ad.item.refersTo ?: ad.item
        AdManager2.openAdLink(activity, null, feedItem.flintAd, feedItem.sourceURL)
        AdManager2.trackAdClick(feedItem.clickValue, feedItem.clickTrackingUrls, feedItem.flintAd, adManager.persistentVideo)
    }
}
