package app.rx

import flipboard.toolbox.ViewTextUtils
import io.reactivex.MaybeObserver
import io.reactivex.observers.DisposableObserver

/**
 * Swallows every event; errors are printed only when debug output is enabled.
 */
open class ApiSubscriber<T : Any> : DisposableObserver<T>(), MaybeObserver<T> {
  override fun onComplete() {}
  override fun onNext(t: T) {}
  override fun onSuccess(t: T) {}

  override fun onError(e: Throwable) {
    if (ViewTextUtils.debug) {
      e.printStackTrace()
    }
  }
}
