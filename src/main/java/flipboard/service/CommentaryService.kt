package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Fetches the likes and comments of items from the server. */
class CommentaryService(private val manager: FlipboardManager) {

    /** Hears how a fetch of commentary ended, on the main thread. */
    interface Callback {
        fun onError(msg: String)

        fun onSuccess(result: CommentaryResult?)
    }

    /**
     * Fetches the commentary of [items] and merges it into them ([CommentaryCallback], which tries
     * twice more on errors), then tells [callback].
     */
    fun fetchCommentary(items: List<FeedItem>, callback: Callback?) {
        val itemsById = HashMap<String, FeedItem>()
        for (item in items) {
            // Items without a social id get no commentary merged in; a repeated id keeps the last
            // item.
            item.getFlipboardSocialActivityId()?.let { itemsById[it] = item }
        }
        // A copy, so later changes to the caller's list do not reach the callback.
        val results = ArrayList<FeedItem?>(items)
        fetchCommentary(manager.user, results, CommentaryCallback(manager, itemsById, callback, results))
    }

    /** Fetches the commentary of [items] for [user] and hands the answer to [callback] as it is. */
    fun fetchCommentary(user: User, items: List<FeedItem?>, callback: Callback) {
        val ids = items.mapNotNull { it?.getFlipboardSocialActivityId() }
        // Makes no request when no item has a social id or no user is signed in; onSuccess(null)
        // then runs at once on the caller's thread.
        if (ids.isEmpty() || !user.isLoggedIn) {
            callback.onSuccess(null)
            return
        }
        manager.flapClient.network.getCommentary(ids)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onSuccess(it) }, { error -> callback.onError(error.message ?: error.toString()) })
    }
}
