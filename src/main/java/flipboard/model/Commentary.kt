package flipboard.model

/**
 * A comment (or like, or share) on an item.
 */
class Commentary {
    /**
     * NONE is the default, meaning the user has not voted.
     */
    enum class CommentVote { UP, DOWN, NONE }

    var id: String? = null
    var type: String? = null
    /**
     * canDelete treats a null service the same as "flipboard".
     */
    var service: String? = null
    /**
     * canDelete compares this with the signed-in user's uid, so a null userid never allows
     * deleting.
     */
    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
    var text: String? = null
    var dateCreated: Long = 0
    var sectionLinks: List<FeedSectionLink>? = null
    var commentCount: Int = 0
    /** The id of the comment this one answers; such a response is shown under it. */
    var inReplyTo: String? = null
    var authorDescription: String? = null
    /** Dimmed: the server hides it from others. */
    var hidden: Boolean = false
    /** How the user voted on it. */
    var commentVoteState: CommentVote = CommentVote.NONE

    /** A response to another comment. */
    val isResponse: Boolean
        get() = inReplyTo != null

    /** The user's own comment on the app's service, which they may delete. */
    val canDelete: Boolean
        get() = id != null && (service == null || service == "flipboard") &&
                userid != null && userid == flipboard.service.FlipboardManager.instance.user.uid

    /** The link to the author's profile among the comment's section links. */
    fun findAuthorSectionLink(): FeedSectionLink? = sectionLinks?.firstOrNull { it.type == "author" || it.feedType == "profile" }
}
