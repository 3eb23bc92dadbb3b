package flipboard.model

/**
 * What every ValidItem shows of the feed entry it was made from; ValidItem hands these to its
 * ItemCore.
 */
interface CoreInterface<T> {
    val id: String
    /** The feed entry the item was made from. */
    val legacyItem: T
    val flintAd: Ad?
    /** Shown inside a group rather than on its own. */
    val isInGroup: Boolean
    val clickValue: String?
    val clickTrackingUrls: List<String>?
    /** "default" or "high". */
    val contentQuality: String
    val adMetricValues: AdMetricValues?
    val sourceUrl: String?
}
