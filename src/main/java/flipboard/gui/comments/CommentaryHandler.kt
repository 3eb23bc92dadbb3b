package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

/** The screen a comment row sits on: its text field, and where a reply goes. */
interface CommentaryHandler {
    /** The field a new comment or reply is written in, if the screen has one. */
    fun getEditText(): CommentEditText?

    /** The next comment sent answers [comment] on [item]. */
    fun replyToResponse(item: FeedItem, comment: Commentary)
}
