package flipboard.model

/**
 * What every ValidItem shows of the feed entry it was made from; ValidItem hands these to its
 * ItemCore.
 */
interface CoreInterface<T> {
    /**
     * Non-null, while the feed entry's own id may be null, so an id must be found before the item
     * is built.
     */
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
    /**
     * Passed through from the entry's metric values; null when the server sent none.
     */
    val adMetricValues: AdMetricValues?
    val sourceUrl: String?
    val title: String?
    /** When the item was created, in seconds since the epoch; null when unknown. */
    val dateCreated: Long?
    /** The author's section, opened by a tap on the author. */
    val authorSectionLink: ValidSectionLink?
    val sourceDomain: String?
    /** The size the server asks the item to be shown at, if any. */
    val displaySize: ValidItem.Size?
    /** The status the item was shared with, shown above it. */
    val captionItem: StatusItem<T>?
}
