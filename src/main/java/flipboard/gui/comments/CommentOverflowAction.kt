/*
 * A comment action carrying a commentary result item and its position, tagged COMMENT_OVERFLOW.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

class CommentOverflowAction(val resultItem: CommentaryResult.Item, val position: Int) : CommentAction(CommentActionType.COMMENT_OVERFLOW)
