/*
 * Runs each zero-argument function it receives, so plain lambdas can act as RxJava consumers.
 */
package flipboard.service

import io.reactivex.functions.Consumer

internal object ActionInvoker : Consumer<() -> Unit> {
    override fun accept(t: () -> Unit) {
        t.invoke()
    }
}
