/*
 * Reports video ad playback to the ad metric log, third-party tracking URLs, an optional
 * viewability session and analytics. trackProgress maps a percentage to quartile indexes 0 to 4
 * and fires each quartile not yet sent, using a caller-owned BooleanArray to remember what was
 * sent between calls. The pause, interaction and rewind methods each log one metric, with the
 * matching tracking URL where there is one. All public methods synchronize on the object, so calls
 * that share one flags array never interleave.
 */
package flipboard.gui.board

import android.content.Context
import app.adsession.OmidManager
import app.adsession.VideoAdSession
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.util.ErrorReporter

object AdPlaybackTracker {
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun trackProgress(item: FeedItem? = null, percentage: Int, impression: AdMetricValues?,
            session: VideoAdSession? = null, screenWidth: Float = 0.0f, context: Context? = null,
            videoTrackingEvents: List<Tracking>?, firedQuartileMetrics: BooleanArray, isPersistent: Boolean, isRepost: Boolean, isFullScreenPlayer: Boolean = false) {
        // Rejecting out-of-range values keeps percentage/25 between 0 and 4, so
        // firedQuartileMetrics must hold at least five flags.
        if (percentage < 0 || percentage > 100) {
            ErrorReporter.report(IllegalStateException("Position percentage is wrong $percentage"))
            return
        }

        // Fire tracking even if we missed one with a small overhead
        ((0..(percentage / 25)).reversed())
                .takeWhile { !firedQuartileMetrics[it] }
                .forEach {
                    // Quartiles are walked downward from the current one, stopping at the first
                    // one already flagged, so missed ones are caught up in descending order: with
                    // only 0 fired, 60 fires 2, then 1. A null impression flags nothing, so a
                    // later call retries.
                    if (impression != null) {
                        // Flagging keeps any later call from firing this quartile again.
                        firedQuartileMetrics[it] = true
                        AdManager2.logAdMetricWithFlag(impression.getImpressionForPosition(it), null, false, isPersistent, isRepost)
                        // Without tracking events only the metric is logged, with no URLs, session
                        // callbacks or analytics.
                        if (videoTrackingEvents != null) {
                            when (it) {
                                0 -> {
                                    fireTrackingUrls(videoTrackingEvents.find { it.start != null }?.start)
                                    // Without a context the session is started with volume 0.
                                    val screenVolume = context?.let { OmidManager.getDeviceVolume(it) } ?: 0.0f
                                    // Session callbacks are posted through FlipboardManager, while
                                    // metrics and URLs go to AdManager2 directly.
                                    FlipboardManager.instance.post {
                                        session?.start(screenWidth, screenVolume)

                                    }
                                    // The impression, and the session's impressionOccurred, are
                                    // sent only for items with a flint ad.
                                    item?.flintAd?.let { flintAd ->
                                        val trackingUrls = ArrayList<String>()
                                        // Flint ad and VAST impression URLs are merged into one
                                        // list, and either may be absent.
                                        flintAd.impression_tracking_urls?.let { trackingUrls.addAll(it) }
                                        item.vast?.ad?.impression?.let { trackingUrls.addAll(it) }
                                        AdManager2.trackAdEvent(flintAd.impressionValue, AdManager2.AdEvent.IMPRESSION, trackingUrls, isRepost, flintAd)
                                        FlipboardManager.instance.post {session?.impressionOccurred()}
                                    }
                                    if (isFullScreenPlayer) {
                                        FlipboardManager.instance.analytics.logEvent("see_persistent_video_ad", null)
                                    }

                                    FlipboardManager.instance.analytics.logEvent("playback_percent_0", null)
                                }
                                1 -> {
                                    fireTrackingUrls(videoTrackingEvents.find { it.firstQuartile != null }?.firstQuartile)
                                    FlipboardManager.instance.post {session?.firstQuartile()}
                                    FlipboardManager.instance.analytics.logEvent("playback_percent_25", null)
                                }
                                2 -> {
                                    fireTrackingUrls(videoTrackingEvents.find { it.midpoint != null }?.midpoint)
                                    FlipboardManager.instance.post {session?.midpoint()}
                                    FlipboardManager.instance.analytics.logEvent("playback_percent_50", null)
                                }
                                3 -> {
                                    fireTrackingUrls(videoTrackingEvents.find { it.thirdQuartile != null }?.thirdQuartile)
                                    FlipboardManager.instance.post {session?.thirdQuartile()}
                                    FlipboardManager.instance.analytics.logEvent("playback_percent_75", null)
                                }
                                4 -> {
                                    fireTrackingUrls(videoTrackingEvents.find { it.complete != null }?.complete)
                                    FlipboardManager.instance.post { session?.complete()}
                                    FlipboardManager.instance.analytics.logEvent("playback_percent_100", null)
                                    if (isFullScreenPlayer) {
                                        FlipboardManager.instance.analytics.logEvent("persistent_video_ad_completed", null)
                                    }
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Pause is logged on every call, with no flag, and fires the pause URL of the first tracking
     * entry that has one.
     */
    @JvmStatic
    @Synchronized
    fun trackPause(impression: AdMetricValues?, flintAd: Ad?, videoTrackingEvents: List<Tracking>?, isRepost: Boolean) {
        AdManager2.logAdMetric(impression?.pause, flintAd, true, isRepost)
        fireTrackingUrls(videoTrackingEvents?.find { it.pause != null }?.pause)
    }

    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun trackInteraction(impression: AdMetricValues?, flintAd: Ad?, session: VideoAdSession? = null, videoTrackingEvents: List<Tracking>? = null, isRepost: Boolean) {
        AdManager2.logAdMetric(impression?.tap_to_expand, flintAd, true, isRepost)
        // Called directly, not posted like the progress callbacks.
        session?.expand()
        fireTrackingUrls(videoTrackingEvents?.find { it.fullscreen != null }?.fullscreen)
    }

    /**
     * Rewind sends only the metric, with no tracking URL.
     */
    @JvmStatic
    @Synchronized
    fun trackRewind(impression: AdMetricValues?, flintAd: Ad?, isRepost: Boolean) {
        AdManager2.logAdMetric(impression?.rewind, flintAd, true, isRepost)
    }

    /**
     * A null list, when no entry carries the event, sends nothing.
     */
    private fun fireTrackingUrls(trackingList: List<String>?) {
        if (trackingList != null) {
            AdManager2.trackUrls(trackingList)
        }
    }
}
