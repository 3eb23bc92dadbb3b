package flipboard.model

/**
 * The ad server's answer: the ads to show, in the order to try them.
 */
class FlintObject {
    /**
     * A JvmField, so Java reads ads directly. It is null when the answer has no ads.
     */
    @JvmField
    var ads: List<Ad>? = null
}
