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
    @JvmStatic
    fun <T> from(provider: LifecycleProvider<*>): LifecycleTransformer<T> = provider.bindToLifecycle()

    @JvmStatic
    fun <T> from(view: View): LifecycleTransformer<T> = RxLifecycleAndroid.bindView(view)
}
