package flipboard.toolbox

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import flipboard.util.Logger

/**
 * View and device helpers: pixel conversion, the device's user agent, main-thread posting.
 */
object ViewTextUtils {

    /** Debug output (stack traces of swallowed errors) is on while the main logger is on. */
    @JvmStatic
    val debug: Boolean
        get() = Logger.main.isEnabled

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The device's user agent: the web view's when it can be read (second = true), else the
     * system http.agent (second = false).
     */
    @JvmStatic
    fun getUserAgent(context: Context): Pair<String?, Boolean> {
        return try {
            Pair(WebSettings.getDefaultUserAgent(context), true)
        } catch (e: RuntimeException) {
            Pair(System.getProperty("http.agent"), false)
        }
    }

    /** Pixels to density-independent pixels. */
    @JvmStatic
    fun toDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()

    /** Runs at once on the main thread, else posts there. */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }
}
