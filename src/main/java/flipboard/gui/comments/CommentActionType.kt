package flipboard.gui.comments

/** What a [CommentAction] asks for. */
enum class CommentActionType {
    /** The comment's menu: delete, flag, mute or block its author. */
    COMMENT_OVERFLOW
}
