package app.adsession

import flipboard.model.Tracking
import flipboard.model.Vast

/**
 * Reads the tracking data of a VAST video ad: its tracking events, its click trackers and its
 * click-through address. A null VAST (no ad) gives null.
 */
object AdMetricsHelper {
    /**
     * Each getter gives null both for a null VAST and for a VAST without an ad.
     */
    @JvmStatic
    fun getTrackingEvents(vast: Vast?): List<Tracking>? = vast?.ad?.trackingEvents

    @JvmStatic
    fun getClickTrackingUrls(vast: Vast?): List<String>? = vast?.ad?.clickTracking

    @JvmStatic
    fun getClickThroughUrl(vast: Vast?): String? = vast?.ad?.clickThrough
}
