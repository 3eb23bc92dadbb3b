/*
 * Merges fetched commentary into feed items held locally, matching them by ID, and passes each
 * outcome on to an optional downstream callback. On failure it posts a RetryRunnable that
 * refetches with this same instance, so retryCount persists across attempts. On success each
 * returned item is matched to its local copy, goes through a Twitter dedupe merge, and is then
 * handed to that copy through setNewCommentary.
 */
package flipboard.service

import android.util.Log
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.CommentaryService.Callback
import flipboard.util.Logger
import flipboard.toolbox.Joiner
import app.util.MapUtils

class CommentaryCallback(
    val manager: FlipboardManager,
    val itemsById: HashMap<String, FeedItem>,
    val callback: Callback?,
    val results: ArrayList<FeedItem?>
) : Callback {
    /**
     * Counts failures across every attempt for this batch. The first error sets it to 1 and
     * retries, the second sets 2 and retries, and the third sets 3 and stops, so there are at most
     * three fetches.
     */
    private var retryCount = 0
    override fun onError(msg: String) {
        val log = Logger.main
        if (log.isEnabled) {
            val tag =
                if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name
            Log.w(tag, "Failed to get commentary: " + msg)
        }

        // Retry up to two more times.
        retryCount++
        if (retryCount <= 2 && manager.networkManager.isConnected) {
            val log = Logger.main
            if (log.isEnabled) {
                val tag =
                    if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name
                Log.i(tag, "    retrying...")
            }
            // Retries wait 2000 ms and are posted only while the network manager reports a
            // connection.
            manager.postDelayed(2000L, RetryRunnable(this))
        }
        // Fires on every failure, whether or not a retry was posted; the flag depends only on the
        // count, not on connectivity.
        callback?.onError(Joiner.format("%s;retrying:%s", msg, retryCount <= 2))
    }

    override fun onSuccess(result: CommentaryResult?) {
        if (result?.items != null) {
            for (newItem in result!!.items!!) {
                val localItem = itemsById[newItem.id]
                if (localItem == null) {
                    val log = Logger.main

                    if (log.isEnabled) {
                        val tag =
                            if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name
                        Log.w(tag, "Null item for " + newItem.id)
                    }
                    continue
                }

                if (!(localItem.commentary.commentary == null || newItem == null || newItem.commentary == null)) {
                    val oldCommentary: List<Commentary> = localItem.commentary.commentary!!
                    val newCommentary: List<Commentary> = newItem.commentary!!

                    // Take care of twitter-specific dedupe.
                    val mergedCommentary = ArrayList<Commentary>()
                    // New comments come first. Of the old comments, only Twitter ones whose text
                    // matches no new comment's non-empty text are appended, and every other old
                    // comment is dropped. Example: old [twitter "hi", facebook X] with new
                    // [twitter "hi"] gives just the new "hi", and commentCount is unchanged.
                    mergedCommentary.addAll(newCommentary)
                    for (oldComment in oldCommentary) {
                        if ("twitter" == oldComment.service) {
                            var dupeExists = false
                            for (newComment in newCommentary) {
                                if (!MapUtils.isEmpty(oldComment.text) && !MapUtils.isEmpty(newComment.text) && oldComment.text == newComment.text) {
                                    dupeExists = true
                                    break
                                }
                            }
                            if (!dupeExists) {
                                mergedCommentary.add(oldComment)
                                // Each kept old comment adds one to the new item's count, so the
                                // count stays in step with the merged list.
                                newItem.commentCount++
                            }
                        }
                    }
                    newItem.commentary = mergedCommentary
                }
                localItem.setNewCommentary(newItem)
            }
        }
        callback?.onSuccess(result)
    }
}
