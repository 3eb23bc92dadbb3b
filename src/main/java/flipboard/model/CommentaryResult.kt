package flipboard.model

/**
 * The commentary of a set of items, with the profile metrics when a profile was asked for.
 */
class CommentaryResult {
    class Item {
        var id: String? = null
        var commentary: List<Commentary>? = null
        /**
         * Exposed to Java as a plain field rather than through a getter.
         */
        @JvmField
        var commentCount: Int = 0
        /** For a magazine: how many follow it, and how many of those follow its author too. */
        var subscribersCount: Int = 0
        var authorFollowerCount: Int = 0
    }

    var items: List<Item>? = null
    var profileMetrics: List<Metric>? = null
}
