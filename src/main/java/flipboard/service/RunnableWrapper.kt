/*
 * Adapts a Runnable to an RxJava Action by running it on each call.
 */
package flipboard.service

import io.reactivex.functions.Action

internal class RunnableWrapper(private val runnable: Runnable) : Action {
    override fun run() {
        runnable.run()
    }
}
