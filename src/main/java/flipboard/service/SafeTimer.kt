/*
 * Extends Timer so the two overridden schedule overloads catch IllegalStateException and log it
 * instead of throwing. Timer throws this for a cancelled timer or an already scheduled task, and
 * when it is caught the task is simply not scheduled.
 */
package flipboard.service

import android.util.Log
import flipboard.util.Logger
import java.util.Timer
import java.util.TimerTask

class SafeTimer(name: String?, isDaemon: Boolean) : Timer(name, isDaemon) {
    /**
     * Shared by both overloads and never reset: failures 1 to 9 are logged and ignored, and the
     * tenth is rethrown to the caller.
     */
    private var failureCount = 0
    private val maxFailures = 10

    override fun cancel() {
        super.cancel()
    }

    override fun schedule(task: TimerTask, delay: Long) {
        try {
            super.schedule(task, delay)
        } catch (e: IllegalStateException) {
            handleTimerFailure(e)
        }
    }

    override fun schedule(task: TimerTask, delay: Long, period: Long) {
        try {
            super.schedule(task, delay, period)
        } catch (e: IllegalStateException) {
            handleTimerFailure(e)
        }
    }

    /**
     * Counts first, so the tenth failure throws before anything is logged; both callers pass a
     * non-null exception.
     */
    @Throws(IllegalStateException::class)
    private fun handleTimerFailure(e: IllegalStateException?) {
        failureCount++
        if (failureCount >= maxFailures) {
            throw e!!
        }

        val log = Logger.main
        if (log.isEnabled) {
            val tag =
                if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name
            if (e == null) {
                Log.w(tag, "ignoring timer exception " + failureCount)
            } else {
                Log.w(tag, "ignoring timer exception " + failureCount, e)
            }
        }
    }
}
