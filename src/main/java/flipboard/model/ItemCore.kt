package flipboard.model

/**
 * The values shared by every kind of ValidItem.
 */
data class ItemCore<T>(
        override val id: String,
        override val legacyItem: T,
        override val flintAd: Ad?,
        override val isInGroup: Boolean,
        override val clickValue: String?,
        override val clickTrackingUrls: List<String>?,
        override val contentQuality: String,
        override val adMetricValues: AdMetricValues?,
        override val sourceUrl: String?
) : CoreInterface<T>
