package app.rx

import app.toolbox.ViewTextUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Swallows every event; errors are printed only when debug output is enabled.
 */
class DebugErrorObserver<T> : Observer<T> {
  override fun onComplete() {}
  override fun onSubscribe(d: Disposable) {}
  override fun onNext(t: T) {}

  override fun onError(e: Throwable) {
    if (ViewTextUtils.debug) {
      e.printStackTrace()
    }
  }
}
