package app.rx

import android.view.View
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import com.trello.rxlifecycle3.android.RxLifecycleAndroid

/**
 * Transformers that end a stream with the lifecycle of its owner: an activity or presenter (at
 * the matching closing event), or a view (when it is detached).
 */
object ActivityLifecycleProvider {
    /**
     * The stream ends at the lifecycle event that closes the one it was bound in.
     */
    @JvmStatic
    fun <T> bind(provider: LifecycleProvider<*>): LifecycleTransformer<T> = provider.bindToLifecycle()

    /**
     * The stream ends when the view is detached from its window.
     */
    @JvmStatic
    fun <T> bind(view: View): LifecycleTransformer<T> = RxLifecycleAndroid.bindView(view)
}
