package flipboard.model

/**
 * How a group of entries is drawn, e.g. the image in its header.
 */
class FeedItemRenderHints {
    /**
     * Null when the group has no header image.
     */
    var headerImage: Image? = null
}
