/*
 * Loads a Facebook native ad for an ad holder's placement and turns it into feed items.
 * loadNativeAd creates the ad, registers a listener, logs the request and starts loading, then
 * returns a replaying subject at once. When the ad loads, the listener builds items with
 * toFeedItem, stores the outer item on adHolder.ad.item, and emits the holder once before
 * completing. Errors reach the subject only while it has an observer, and clicks are reported
 * through AdManager2.trackAdClick.
 */
package flipboard.util

import flipboard.toolbox.Joiner
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.subjects.ReplaySubject
import java.io.IOException

object FacebookAdMapper {
    /** Maps a Facebook native ad to a feed item  */
    fun toFeedItem(facebookAd: com.facebook.ads.NativeAd, adHolder: AdManager2.AdHolder): FeedItem {
        // The inner post carries the ad's headline, body, advertiser, call to action and cover
        // image with its size. It turns off sharing, liking, replies and the caret icon, so the ad
        // offers none of those actions.
        val posterPost = FeedItem().apply {
            id = "synthetic-facebook-ad-post${facebookAd.id}"
            type = "post"
            val adCoverImage = facebookAd.adCoverImage
            title = facebookAd.adHeadline
            strippedExcerptText = facebookAd.adBodyText
            authorDisplayName = facebookAd.advertiserName
            callToActionText = facebookAd.adCallToAction
            image = Image(null, null, adCoverImage.url)
                .apply {
                    original_width = adCoverImage.width
                    original_height = adCoverImage.height
                }
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            hideCaretIcon = true
            this.adHolder = adHolder
        }

        // The outer native-ad item wraps the post through refersTo and keeps the SDK ad object.
        // Both items point to the same holder, and their ids differ only by prefix, e.g. ad id 42
        // gives synthetic-facebook-ad-post42 and ad-42.
        val nativeAdFeedItem = FeedItem()
        nativeAdFeedItem.run {
            type = "native-ad"
            refersTo = posterPost
            id = "ad-${facebookAd.id}"
            this.facebookNativeAd = facebookAd
            this.adHolder = adHolder
        }

        return nativeAdFeedItem
    }

    /** Requests a Facebook native ad and emits the ad holder once the ad is loaded.  */
    fun loadNativeAd(adHolder: AdManager2.AdHolder, extractUrl: Boolean): Observable<AdManager2.AdHolder> {
        val nativeAd = com.facebook.ads.NativeAd(FlipboardManager.instance.appContext, adHolder.ad.placement_id)
        // A ReplaySubject keeps the loaded holder, so a subscriber that arrives after onAdLoaded
        // still receives it; toSerialized puts emissions from different threads in order.
        val observable = ReplaySubject.create<AdManager2.AdHolder>().toSerialized()
        nativeAd.setAdListener(object : AdListener {
            override fun onError(ad: Ad, error: AdError?) {
                val errorMsg = if (error != null) Joiner.format("Facebook error %s (%s)", error.errorMessage, error.errorCode) else "Facebook error, error object is null"
                val log = AdManager2.log
                if (log.isEnabled) {
                    // The tag is the bare Logger.tag for the main logger and gets the logger's
                    // name appended otherwise; each log line in this file builds it the same way.
                    val tag = if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name
                    android.util.Log.d(tag, errorMsg)
                }
                // If no one has subscribed yet, the error is only logged and is not passed to the
                // subject.
                if (!observable.hasObservers()) {
                    return
                }
                observable.onError(IOException(errorMsg))
            }

            override fun onAdLoaded(ad: Ad) {
                val log = AdManager2.log
                if (log.isEnabled) {
                    val tag = if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name
                    android.util.Log.d(tag, "native facebook ad loaded")
                }
                val feedItem = toFeedItem(nativeAd, adHolder)
                adHolder.ad.item = feedItem
                observable.onNext(adHolder)
                observable.onComplete()
            }


            override fun onAdClicked(ad: Ad) {
                val flipboardAd = adHolder.ad
                // extractUrl is used only here, where it is passed on to the click tracking.
                AdManager2.trackAdClick(flipboardAd.click_value, flipboardAd.click_tracking_urls, flipboardAd, extractUrl)
                val log = AdManager2.log
                if (log.isEnabled) {
                    val tag = if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name
                    android.util.Log.d(tag, "native facebook ad clicked")
                }
            }

            override fun onLoggingImpression(ad: Ad?) {
            }
        })

        val log = AdManager2.log
        if (log.isEnabled) {
            val tag = if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name
            android.util.Log.d(tag, "requesting native facebook ad")
        }

        // The listener is set before loading starts, so no callback comes before it is registered.
        nativeAd.loadAd()
        return observable
    }
}
