package core.toolbox.rx

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Turns a list into a stream of its elements, in order; for flatMap over list results.
 */
class FeedItemMapper<T : Any> : Function<List<T>, ObservableSource<T>> {
    /**
     * An empty list completes at once and emits nothing.
     */
    override fun apply(list: List<T>): ObservableSource<T> = Observable.fromIterable(list)
}
