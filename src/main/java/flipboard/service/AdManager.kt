/*
 * Requests one ad at a time for a section feed, keeps the fetched ad as pending until it is
 * reported shown, and counts shown ads against an optional frequency cap. placeAds builds an Rx
 * chain: it fetches either a synthetic DFP redirect ad or a Flint ad query result, preloads MRAID
 * web views on the main thread under a timeout, and turns persistent-video ads into floating views
 * that block further placement. It then stores the holder as pendingAd and hands it to
 * tryToPlaceAd. Placed ads live in the caller-owned TreeMap from getPlacedAds, keyed by feed
 * index. Callers report shown ads through onAdShown so the next request can start, and dispose the
 * in-flight request with release.
 */
package flipboard.service

import android.content.Context
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import app.adsession.AdSessionOptions
import app.adsession.AdSessionWrapper
import app.experiments.RemoteFlags
import flipboard.app.R
import app.util.dpToPx
import app.util.getStringOrNull
import flipboard.toolbox.observeOnMain
import app.rx.ApiSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.subscribeOnMain
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.MraidAdView
import flipboard.gui.PersistentVideoAdView
import flipboard.gui.board.destroyAdWebView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2.AdEvent
import flipboard.service.AdManager2.AdHolder
import flipboard.util.AccountUtil
import flipboard.util.ErrorReporter
import flipboard.util.Logger
import flipboard.util.NativeAdHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * Manages ad queries and the ads waiting to be placed.
 */
class AdManager(
        val persistentVideo: Boolean,
        private val frequencyCap: Int = -1,
        private val adQueryConfig: AdSessionOptions,
        private val getPlacedAds: () -> TreeMap<Int, AdHolder>
) {
    /**
     * Number of ads reported through onAdShown. It drives the frequency cap, the pacing values and
     * the slotId (shownCount + 1), and clearPlacedAds resets it to 0.
     */
    private var shownCount: Int = 0
    /**
     * Fetched ad not yet reported shown. While it is set, placeAds offers it again instead of
     * starting a new request; onAdShown and discardUnseenAds clear it.
     */
    private var pendingAd: AdHolder? = null
    /**
     * Subscriber of the in-flight ad chain. While it is non-null, placeAds starts no new request;
     * doOnTerminate sets it back to null.
     */
    private var pendingRequest: Disposable? = null
    /**
     * Per-ad arrays of five booleans, created lazily by getImpressionFlags and emptied by
     * clearPlacedAds.
     */
    private val impressionFlags = HashMap<Ad, BooleanArray>()
    /**
     * Set to false once a persistent-video ad is built, which stops all further placement until
     * allowPlacement or clearPlacedAds sets it back to true.
     */
    private var canPlaceAds = true

    /**
     * True when more than the timeout has passed since a persistent video was last seen. A missing
     * or -1 override uses the server timeout. Example: with a timeout of 300 s, an ad last seen
     * 200000 ms ago gives 200000 > 300000, which is false. A missing last-seen key reads 0, so the
     * difference is the whole current epoch time.
     */
    private val isPersistentVideoTimedOut: Boolean
        get() {
            val timeoutSeconds = (GlobalPrefs.getGlobalSharedPrefs().getStringOrNull("override_persistent_video_ad_frequency_cap") ?: "-1").toInt()
            val timeout = if (timeoutSeconds == -1) {
                ServiceConfig.current.showPersistentVideoTimeoutSeconds.toLong()
            } else {
                timeoutSeconds.toLong()
            }

            return System.currentTimeMillis() - GlobalPrefs.getGlobalSharedPrefs().getLong("last_persistent_video_ad_seen", 0) > timeout * 1000
        }

    /**
     * A cap of -1 disables the limit. With a cap of 3, the cap is reached once three ads have been
     * reported shown.
     */
    private val isFrequencyCapReached: Boolean
        get() = frequencyCap != -1 && shownCount >= frequencyCap

    /**
     * Highest key in the placed-ads map, or -1 when the map is empty.
     */
    internal val lastPlacedIndex: Int
        get() = getPlacedAds().lastEntry()?.key ?: -1

    /**
     * Results arrive only through tryToPlaceAd. A pending ad is passed to it immediately; a new ad
     * is passed asynchronously on the main thread once the chain delivers it.
     */
    fun placeAds(context: Context, section: Section, adQueryFeedId: String, adWidth: Int, adHeight: Int, index: Int, skipPersistentVideo: Boolean, floatingViewCoordinator: FloatingViewCoordinator, tryToPlaceAd: (AdHolder) -> Unit) {
        if (FlipboardManager.instance.isAdsDisabled) {
            return
        }

        val hasPendingRequest = pendingRequest != null
        // Example: with an ad already placed at 10, a call for index 8 returns at once, so no ad
        // lands before an already placed later one.
        val hasDisplayedAdAfterIndex = lastPlacedIndex > index

        if (!canPlaceAds || hasPendingRequest || hasDisplayedAdAfterIndex || isFrequencyCapReached) {
            return
        }

        // A pending ad that could not be placed earlier is offered again, and no new request is
        // made.
        pendingAd?.let {
            tryToPlaceAd(it)
            return
        }

        // Used to compute loadingTime once the ad is delivered.
        val startTime = System.currentTimeMillis()
        // A debug preference replaces the Flint query with a single locally built DFP redirect ad.
        val adsObservable = if (FlipboardManager.instance.sharedPreferences.getBoolean("pref_key_enable_dfp_direct_request", false)) {
            val log = AdManager2.log
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Requesting an Ad from DFP")
            }
            val ad = Ad().apply {
                this.ad_type = "native"
                this.sub_type = "dfp_redirect"
                this.item = FeedItem().apply { type = "dfp-redirect" }
                // Pacing is computed from the current shownCount and copied into the page-based
                // field as well.
                this.min_items_before_shown = AdManager2.getPacingForPage(section, shownCount, false)
                this.min_pages_before_shown = this.min_items_before_shown
            }
            NativeAdHelper.fetchAdsInOrder(listOf(ad), adWidth, adHeight, persistentVideo, isPersistentVideoTimedOut, isDfpPersistentVideoEnabled, adQueryConfig, section, slotId = shownCount + 1)
        } else {
            val log = AdManager2.log
            if (log.isEnabled) {
                Log.d(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "Requesting an Ad from Flint")
            }
            // Flint query with only the feed id and the three trailing flags set: persistentVideo,
            // true, and the persistent-video timeout state.
            AdApi.adQuery(adQueryFeedId, null, null, 0, null, null, null, null, null, null, null, persistentVideo, true, isPersistentVideoTimedOut)
                    .subscribeOnIo()
                    .doOnNext {
                        val ads = it.ads
                        // An empty or missing ad list becomes an error, which ends the chain, so
                        // pendingRequest is cleared and nothing is placed.
                        if (ads == null || ads.isEmpty()) {
                            throw RuntimeException("No ads in result object")
                        }
                    }
                    .map { it.ads!! }
                    .flatMap { ads ->
                        // The first ad that is not a DFP redirect decides how the ads get fetched
                        val nonRedirectAd = ads.find { it.sub_type != "dfp_redirect" }
                        // When every ad is a DFP redirect, nonRedirectAd is null and the ads are
                        // fetched in order.
                        if (nonRedirectAd?.flcpm != null) {
                            NativeAdHelper.fetchFirstAd(ads, adWidth, adHeight, persistentVideo, isPersistentVideoTimedOut, isDfpPersistentVideoEnabled, adQueryConfig, section, slotId = shownCount + 1)
                        } else {
                            NativeAdHelper.fetchAdsInOrder(ads, adWidth, adHeight, persistentVideo, isPersistentVideoTimedOut, isDfpPersistentVideoEnabled, adQueryConfig, section, slotId = shownCount + 1)
                        }
                    }
        }
        adsObservable
                .flatMap { adHolder ->
                    val ad = adHolder.ad
                    // Only valid standard MRAID ads wait for their web view to load before being
                    // emitted; all other ads pass through unchanged.
                    if (ad.ad_type == "standard" && ad.item?.isMraidAd == true && ad.isValid) {
                        Observable.create<AdHolder> { emitter ->
                            val maxHeight = if (!persistentVideo) dpToPx(adHeight.toFloat(), context) else null
                            MraidAdView(context, maxHeight).apply {
                                setOnMraidViewLoaded {
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                }
                            }.let {
                                it.setAd(ad.item)
                                // The view is attached before loading finishes so the error path
                                // can destroy its web view.
                                adHolder.view = it
                            }
                        }.subscribeOnMain()
                                .timeout(ServiceConfig.current.briefingMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS)
                                .doOnError { t ->
                                    // The web view that did not load in time is released on the main thread.
                                    FlipboardManager.instance.post { adHolder.destroyAdWebView() }
                                    // On timeout or load failure the ad is reported as unplaced
                                    // and the error is reported. The error still propagates, so
                                    // the request ends without placing anything.
                                    trackImpression(ad, ad.impression_tracking_urls, AdEvent.UNPLACED)
                                    ErrorReporter.report(t)
                                }
                    } else {
                        Observable.just(adHolder)
                    }
                }
                .observeOnMain()
                .flatMap { adHolder ->
                    val nativeAd = adHolder.ad.item.dfpUnifiedNativeAd
                    val refersTo = adHolder.ad.item.refersTo
                    // The first matching case wins: a VAST persistent video, then a DFP persistent
                    // video, else the ad passes through. Both video cases are skipped when
                    // skipPersistentVideo is true or the matching feature flag is off.
                    when {
                        adHolder.ad.isVast && isPersistentVideoEnabled && !skipPersistentVideo -> {
                            // Placement stays blocked from this point on, even before the view
                            // exists.
                            canPlaceAds = false
                            Observable.create<AdHolder> { emitter ->
                                val view = PersistentVideoAdView(context, if (!persistentVideo) R.layout.persistent_video_ad_ngl else R.layout.persistent_video_ad)
                                view.bind(this, section, adHolder.ad, true)
                                adHolder.viewHolder = view

                                // Emits at once if the view is already laid out. Otherwise it
                                // emits after the first layout pass; the listener removes itself
                                // so it fires only once.
                                if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                                    emitter.onNext(adHolder)
                                    emitter.onComplete()
                                } else {
                                    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                            v.removeOnLayoutChangeListener(this)
                                            emitter.onNext(adHolder)
                                            emitter.onComplete()
                                        }
                                    })
                                }
                                // Adding the view to the coordinator at the ad's position is what
                                // gets it laid out, which lets the emission above happen.
                                floatingViewCoordinator.addFloatingView(view, adHolder.ad.position)
                            }
                        }
                        // refersTo is required because clicks and impressions are tracked through
                        // it.
                        adHolder.ad.isDfpPersistentVideo && refersTo != null && isDfpPersistentVideoEnabled && !skipPersistentVideo -> {
                            canPlaceAds = false
                            Observable.create<AdHolder> { emitter ->
                                val spacing = context.resources.getDimensionPixelSize(R.dimen.spacing_12)
                                val layoutId = if (!persistentVideo) R.layout.constructed_native_ad_item_ngl else R.layout.constructed_native_ad_item
                                val maxHeight = if (!persistentVideo) dpToPx(adHeight.toFloat(), context) else null
                                val item = NativeAdItemView.create(context, layoutId, true, maxHeight = maxHeight)
                                item.nativeAdView.apply {
                                    if (!persistentVideo) {
                                        // Vertical spacing is added only to the
                                        // non-persistent-video layout.
                                        setPadding(paddingLeft, spacing, paddingRight, spacing)
                                    }
                                }.setNativeAd(nativeAd)
                                item.item = adHolder.ad.item
                                item.setOnClickListener { AdManager2.trackAdClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.flintAd, true) }
                                item.setOnSessionBegun {
                                    // The first session start records the seen time, which
                                    // restarts the persistent-video timeout, and logs the linked
                                    // Flint ad's impression, unless this ad's impression was
                                    // already logged.
                                    if (!adHolder.ad.impressionLogged) {
                                        markPersistentVideoSeen()
                                        refersTo.flintAd?.let { trackImpression(it, it.impression_tracking_urls, AdEvent.IMPRESSION) }
                                    }
                                }
                                item.wrapper.let { adSession ->
                                    adHolder.viewHolder = adSession
                                    val view = adSession.view
                                    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
                                        emitter.onNext(adHolder)
                                        emitter.onComplete()
                                    } else {
                                        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                                                v.removeOnLayoutChangeListener(this)
                                                emitter.onNext(adHolder)
                                                emitter.onComplete()
                                            }
                                        })
                                    }
                                    floatingViewCoordinator.addFloatingView(adSession, adHolder.ad.position)
                                    // Removing the floating view re-enables placement; this DFP
                                    // branch is the only one that registers the callback.
                                    floatingViewCoordinator.setOnRemovedCallback { allowPlacement() }
                                }
                            }
                        }
                        else -> Observable.just(adHolder)
                    }
                }
                .doOnNext { adHolder ->
                    adHolder.ad.min_items_before_shown = AdManager2.getPacingForPage(section, shownCount, false)
                    // Pacing is recomputed at delivery time, so it reflects shownCount as it is
                    // now rather than when the request started.
                    adHolder.ad.min_pages_before_shown = adHolder.ad.min_items_before_shown
                    adHolder.ad.loadingTime = System.currentTimeMillis() - startTime
                    // Stored before the callback so that, if the ad cannot be placed now, a later
                    // placeAds call offers it again.
                    pendingAd = adHolder
                    tryToPlaceAd(adHolder)
                }
                .doOnTerminate { pendingRequest = null }
                .let {
                    val apiSubscriber = ApiSubscriber<AdHolder>()
                    it.subscribe(apiSubscriber)
                    // Kept as the Disposable that both blocks concurrent requests and lets release
                    // cancel this one.
                    pendingRequest = apiSubscriber
                }
    }

    fun allowPlacement() {
        canPlaceAds = true
    }

    /**
     * Counts the ad toward the cap and clears pendingAd, so the next placeAds call starts a new
     * request.
     */
    fun onAdShown() {
        shownCount++
        pendingAd = null
    }

    fun getWebViewAdIndicesBefore(index: Int): Set<Int> {
        val maxIndex = lastPlacedIndex
        // Keys strictly below min(index, lastPlacedIndex) whose item uses a web view. Example:
        // with ads placed at 3, 7 and 12 and index 10, headMap(10, false) covers 3 and 7, and only
        // the web-view ads among them are returned.
        return if (maxIndex < 0) setOf() else getPlacedAds().headMap(Math.min(index, maxIndex), false).filter { it.value.ad.item.isAdWithWebView }.keys
    }

    fun getPlacedAdsInRange(fromIndex: Int, fromInclusive: Boolean, toIndex: Int, toInclusive: Boolean): Map<Int, AdHolder> {
        // Returns a live view backed by the placed-ads map, so changes to either one show in the
        // other.
        return getPlacedAds().subMap(fromIndex, fromInclusive, toIndex, toInclusive)
    }

    fun clearPlacedAds() {
        shownCount = 0
        // Web views are destroyed, but the entries stay in the map and pendingAd is left as it is.
        getPlacedAds().values.filter { it.ad.item.isAdWithWebView }.forEach { it.destroyAdWebView() }
        impressionFlags.clear()
        canPlaceAds = true
    }

    /**
     * Drops the pending ad and every placed ad after index (exclusive), destroys their web views,
     * reports each one as unplaced, and returns the removed indices in ascending order. Example:
     * with ads placed at 2, 5 and 9 and index 5, only 9 is removed and returned.
     */
    fun discardUnseenAds(index: Int): Set<Int> {
        AccountUtil.logTrace("AdManager:discardUnseenAds")
        val placements = LinkedHashSet<Int>()

        val unseenAdHolders = mutableListOf<AdHolder>().apply {
            pendingAd?.let { add(it) }
            pendingAd = null

            val adsToRemove = getPlacedAds().tailMap(index, false)
            for (entry in adsToRemove) {
                placements.add(entry.key)
                add(entry.value)
                entry.value.destroyAdWebView()
            }
            // Clearing the tail view removes those entries from the backing map.
            adsToRemove.clear()
        }
        unseenAdHolders.forEach { trackImpression(it.ad, it.ad.impression_tracking_urls, AdEvent.UNPLACED) }
        return placements
    }

    fun release() {
        clearPlacedAds()
        // The pending request is disposed after clearing, so no ad from it is placed afterwards.
        pendingRequest?.dispose()
    }

    fun trackImpression(ad: Ad, urls: List<String>?, event: AdEvent, adSession: AdSessionWrapper? = null) {
        // Nothing is sent for an ad whose impression is already logged. The ad session is notified
        // only once the manager is ready.
        if (!ad.impressionLogged) {
            AdManager2.trackAdEvent(ad.impression_value, event, urls, persistentVideo, ad)
            FlipboardManager.instance.runWhenReady { adSession?.impressionOccurred() }
        }
    }

    /**
     * Ads are keyed by their equals and hashCode; the first lookup for an ad stores a new
     * all-false array of five flags.
     */
    fun getImpressionFlags(ad: Ad): BooleanArray {
        return impressionFlags[ad]
                ?: BooleanArray(5).apply { impressionFlags[ad] = this }
    }

    companion object {
        val isPersistentVideoEnabled: Boolean
            get() {
                // 1 forces the feature on, 2 forces it off, anything else uses the remote value
                val overrideValue = (GlobalPrefs.getGlobalSharedPrefs().getStringOrNull("override_enable_persistent_video_ad") ?: "0").toInt()
                val useOverride = when (overrideValue) {
                    1 -> true
                    2 -> false
                    else -> null
                }

                // A missing preference reads as "0", so by default the remote flag decides.
                return useOverride ?: RemoteFlags.isPersistentVideoAdsEnabled
            }

        val isDfpPersistentVideoEnabled: Boolean
            get() {
                val overrideValue = (GlobalPrefs.getGlobalSharedPrefs().getStringOrNull("override_enable_dfp_persistent_video_ad") ?: "0").toInt()
                // Uses the same 1 and 2 override rule as isPersistentVideoEnabled, but falls back
                // to the server config.
                val useOverride = when (overrideValue) {
                    1 -> true
                    2 -> false
                    else -> null
                }

                return useOverride ?: ServiceConfig.current.enableBriefingDfpPersistentVideoAds
            }

        /**
         * Records the current time, which isPersistentVideoTimedOut compares against.
         */
        fun markPersistentVideoSeen() {
            GlobalPrefs.getGlobalSharedPrefs().edit()
                    .putLong("last_persistent_video_ad_seen", System.currentTimeMillis())
                    .apply()
        }

        /**
         * After removal the stored time reads as 0, so isPersistentVideoTimedOut reports the video
         * as timed out.
         */
        fun clearPersistentVideoSeen() {
            GlobalPrefs.getGlobalSharedPrefs().edit()
                    .remove("last_persistent_video_ad_seen")
                    .apply()
        }
    }
}
