/*
 * Accepts a commentary result and does nothing with it.
 */
package flipboard.service

import flipboard.model.CommentaryResult

internal object CommentaryNoOp : (CommentaryResult) -> Unit {
    fun ignoreResult(ignored: CommentaryResult) {
    }

    override fun invoke(result: CommentaryResult) {
        ignoreResult(result)
    }
}
