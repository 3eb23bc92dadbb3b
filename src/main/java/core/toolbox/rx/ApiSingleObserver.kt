package core.toolbox.rx

import flipboard.toolbox.ViewTextUtils
import io.reactivex.observers.DisposableSingleObserver

/**
 * Subscribes to a Single whose result is not needed; errors are printed only when debug output
 * is enabled.
 */
open class ApiSingleObserver<T : Any> : DisposableSingleObserver<T>() {
    override fun onSuccess(t: T) {}

    /**
     * Errors are handled here, so they never reach the global Rx error handler.
     */
    override fun onError(e: Throwable) {
        if (ViewTextUtils.debug) {
            e.printStackTrace()
        }
    }
}
