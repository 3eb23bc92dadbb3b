package flipboard.model

/**
 * A list of feed entries, e.g. a promoted collection.
 */
class FeedItemStream {
    /**
     * Null, not empty, when the response has no stream.
     */
    var stream: List<FeedItem>? = null
}
