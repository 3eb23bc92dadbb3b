package flipboard.gui

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The background thread the flip views hand their work to, off the main thread. */
class ViewExecutors private constructor() {
    /**
     * One thread, so tasks run one at a time in submission order. The thread is a daemon and does
     * not keep the process alive.
     */
    val executor: Executor = Executors.newSingleThreadExecutor { r -> Thread(r, "view-executor").apply { isDaemon = true } }

    companion object {
        @JvmField
        val instance = ViewExecutors()
    }
}
