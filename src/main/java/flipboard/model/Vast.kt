package flipboard.model

/**
 * The VAST data of a video ad.
 */
class Vast {
    class Ad {
        /**
         * Addresses to call when the ad is shown.
         */
        var impression: List<String>? = null
        // The linear creative's tracking events and its click-through address and click trackers.
        var trackingEvents: List<Tracking>? = null
        var clickThrough: String? = null
        var clickTracking: List<String>? = null
    }

    /**
     * Null when the VAST holds no ad.
     */
    var ad: Ad? = null
}

/**
 * One group of a VAST video ad's tracking events: for each playback event, the addresses to call
 * when it happens (null when the group has none for that event).
 */
class Tracking {
    var start: List<String>? = null
    var firstQuartile: List<String>? = null
    var midpoint: List<String>? = null
    var thirdQuartile: List<String>? = null
    var complete: List<String>? = null
    var pause: List<String>? = null
    var fullscreen: List<String>? = null
}
