/*
 * Sealed base for comment actions; each subclass fixes its CommentActionType when constructed.
 */
package flipboard.gui.comments

sealed class CommentAction(val type: CommentActionType)
