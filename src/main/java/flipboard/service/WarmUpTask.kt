/*
 * On the background thread, passes an empty observable through PrefReader.onComputation,
 * subscribes to the result and returns the subscription's Disposable as the task result.
 */
package flipboard.service

import android.os.AsyncTask
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import flipboard.toolbox.PrefReader

class WarmUpTask : AsyncTask<Any, Any, Disposable>() {
    override fun doInBackground(vararg params: Any): Disposable {
        val observable: Observable<Any> = Observable.empty()
        return PrefReader.onComputation(observable).subscribe()
    }
}
