package core.toolbox.rx

import flipboard.model.FeedItem
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer

/**
 * Keeps the items a reader sees as stories of a section: section covers and ads are dropped.
 */
class ItemTransformer : ObservableTransformer<FeedItem, FeedItem> {
    /**
     * Section covers and items that carry an ad are dropped; every other item passes in its order.
     */
    override fun apply(upstream: Observable<FeedItem>): ObservableSource<FeedItem> =
        upstream.filter { !it.isSectionCover() && it.getFlintAd() == null }
}
