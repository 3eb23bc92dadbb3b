/*
 * Runs each Runnable it receives, so Runnables can be passed as RxJava consumers.
 */
package flipboard.service

import io.reactivex.functions.Consumer

internal object RunnableConsumer : Consumer<Runnable> {
    override fun accept(t: Runnable) {
        t.run()
    }
}
