package flipboard.service

import android.app.Activity
import android.widget.Toast
import flipboard.app.R
import flipboard.io.ItemCache
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Loads the items of [sections] from the server, page after page up to the configured number of
 * kept items, so they can be read without a connection; the user is told when it is done.
 */
class OfflineSync(private val activity: Activity, private val sections: List<Section>) {

    fun start() {
        // Read once, so every section gets the same limit.
        val max = ServiceConfig.current.maxSavedItemCount
        Observable.fromIterable(sections)
                .concatMap { section -> fetchPages(section, null, 0, max).map { section } }
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ done ->
                    Toast.makeText(activity, activity.getString(R.string.offline_sync_finished, done.size), Toast.LENGTH_SHORT).show()
                }, {
                    Toast.makeText(activity, R.string.offline_sync_failed, Toast.LENGTH_SHORT).show()
                })
    }

    /** Fetches pages of [section] from [pageKey] on until [max] items are in or there are no more. */
    private fun fetchPages(section: Section, pageKey: String?, count: Int, max: Int): Observable<Int> {
        // The first page (no key) replaces the section's items; later pages are added to them.
        val loadMore = pageKey != null
        return FlipboardManager.instance.flapClient.network.getSectionFeed(section.remoteId, pageKey, null)
                .concatMap { page ->
                    val items = page.items ?: emptyList()
                    section.onPageLoaded(page.meta, page.title, page.imageURL, items, page.pageKey, loadMore)
                    ItemCache.saveItems(section, true)
                    section.onLoadFinished(loadMore)
                    val total = count + items.size
                    val next = page.pageKey
                    // The limit is checked per page, so it can be overshot. With max 50 and pages
                    // of 20, the counts go 20, 40, 60, and the sync stops at 60.
                    if (next == null || items.isEmpty() || total >= max) Observable.just(total) else fetchPages(section, next, total, max)
                }
    }
}
