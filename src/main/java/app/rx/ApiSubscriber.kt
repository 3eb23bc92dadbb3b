package app.rx

import flipboard.toolbox.ViewTextUtils
import io.reactivex.MaybeObserver
import io.reactivex.observers.DisposableObserver

/**
 * Swallows every event; errors are printed only when debug output is enabled.
 */
open class ApiSubscriber<T : Any> : DisposableObserver<T>(), MaybeObserver<T> {
  /**
   * Completion of an Observable and of a Maybe both go to onDone.
   */
  override fun onComplete() = onDone()
  override fun onNext(t: T) {}
  /**
   * The value of a Maybe is dropped, as each onNext is.
   */
  override fun onSuccess(t: T) {}

  /**
   * An override of onFailure that does not call super loses the debug stack trace.
   */
  override fun onError(e: Throwable) = onFailure(e)

  /** The stream ended without an error; nothing more to do by default. */
  open fun onDone() = Unit

  /** The stream failed with [t]. */
  open fun onFailure(t: Throwable) {
    if (ViewTextUtils.debug) {
      t.printStackTrace()
    }
  }
}
