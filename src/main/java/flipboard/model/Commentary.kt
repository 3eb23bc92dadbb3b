package flipboard.model

/**
 * A comment (or like, or share) on an item.
 */
class Commentary {
    enum class CommentVote { UP, DOWN, NONE }

    var id: String? = null
    var type: String? = null
    var service: String? = null
    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
    var text: String? = null
    var dateCreated: Long = 0
    var sectionLinks: List<FeedSectionLink>? = null
    var commentCount: Int = 0
}
