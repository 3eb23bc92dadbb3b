package flipboard.model

/**
 * The VAST data of a video ad.
 */
class Vast {
    class Ad {
        var impression: List<String>? = null
    }

    var ad: Ad? = null
}
