package flipboard.toolbox

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.TextView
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

    /**
     * Built on the main looper, so posted work runs there whichever thread posts it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A new empty file [name] in the folder [folder] of the app's cache (made when missing), a place
     * its file provider hands to other apps; null when it cannot be made.
     */
    @JvmStatic
    fun createFile(context: Context, folder: String, name: String): java.io.File? {
        val dir = java.io.File(context.cacheDir, folder)
        val file = java.io.File(dir, name)
        return try {
            // Both steps accept what is already there, and either one returning false gives null.
            if ((dir.isDirectory || dir.mkdirs()) && (file.exists() || file.createNewFile())) file else null
        } catch (e: java.io.IOException) {
            // An I/O error from createNewFile also gives null instead of reaching the caller.
            null
        }
    }

    /** Hides the status and navigation bars of [activity] (full screen). */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun hideSystemUi(activity: android.app.Activity) {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment before they hide again.
        activity.window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /** Shows the status and navigation bars of [activity] again. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun showSystemUi(activity: android.app.Activity) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag hideSystemUi set.
        activity.window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE
    }

    /** Shows [text] in [view]; the view is gone when there is no text. */
    @JvmStatic
    fun setText(view: TextView, text: CharSequence?) {
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    /**
     * The device's user agent: the web view's when it can be read (second = true), else the
     * system http.agent (second = false).
     */
    @JvmStatic
    fun getUserAgent(context: Context): Pair<String?, Boolean> {
        return try {
            // Any runtime error from the web view lookup falls back to the system property, which
            // may itself be null.
            Pair(WebSettings.getDefaultUserAgent(context), true)
        } catch (e: RuntimeException) {
            Pair(System.getProperty("http.agent"), false)
        }
    }

    /** Shows the soft keyboard for [view]; [flags] as InputMethodManager.showSoftInput takes them. */
    @JvmStatic
    fun showSoftKeyboard(context: Context, view: android.view.View, flags: Int) {
        // No cast check is made, since INPUT_METHOD_SERVICE always names an InputMethodManager.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(view, flags)
    }

    /** Density-independent pixels to pixels. */
    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /** Pixels to density-independent pixels. */
    @JvmStatic
    fun toDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).toInt()

    /** Runs at once on the main thread, else posts there. */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        // On the main thread the runnable has run before this returns; elsewhere it runs later, in
        // queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }
}
