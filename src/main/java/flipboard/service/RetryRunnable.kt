/*
 * Requests commentary again for the callback's user and results list, passing the same callback so
 * its retry count keeps climbing.
 */
package flipboard.service

internal class RetryRunnable(private val commentaryCallback: CommentaryCallback) : Runnable {
    override fun run() {
        commentaryCallback.manager.commentaryService().fetchCommentary(
            commentaryCallback.manager.user, commentaryCallback.results, commentaryCallback
        )
    }
}
