/*
 * Adapts a lambda to an RxJava Action and discards whatever the lambda returns.
 */
package flipboard.service

import io.reactivex.functions.Action

internal class InvokeRunnable(private val action: () -> Any?) : Action {
    override fun run() {
        action.invoke()
    }
}
