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
        override val sourceUrl: String?,
        override val title: String? = null,
        override val dateCreated: Long? = null,
        override val authorSectionLink: ValidSectionLink? = null,
        override val sourceDomain: String? = null,
        override val displaySize: ValidItem.Size? = null,
        override val captionItem: StatusItem<T>? = null
) : CoreInterface<T>
