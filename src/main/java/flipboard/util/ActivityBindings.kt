/*
 * Ties an RxJava Observable to the lifecycle of a FlipboardActivity, a View or a Presenter by
 * composing it with the transformer that ActivityLifecycleProvider.bind returns for that object.
 */
package flipboard.util

import android.view.View
import app.rx.ActivityLifecycleProvider
import flipboard.activities.FlipboardActivity
import flipboard.activities.Presenter
import io.reactivex.Observable

/**
 * The cast throws if the activity found from the view's context is not a FlipboardActivity.
 */
val View.activity: FlipboardActivity get() = context.findActivity() as FlipboardActivity

fun <T> Observable<T>.bindToActivity(bindable: FlipboardActivity): Observable<T> =
        compose(ActivityLifecycleProvider.bind(bindable))

fun <T> Observable<T>.bindToView(bindable: View): Observable<T> =
        compose(ActivityLifecycleProvider.bind(bindable))

fun <T> Observable<T>.bindToPresenter(bindable: Presenter): Observable<T> =
        compose(ActivityLifecycleProvider.bind(bindable))
