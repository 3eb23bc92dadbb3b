package flipboard.toolbox

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Small helpers for reading preferences and colours and for putting observables on the usual
 * threads.
 */
object PrefReader {

    /** The stored string, or null when it is missing or blank. */
    @JvmStatic
    fun getString(prefs: SharedPreferences, key: String): String? = blankToNull(prefs.getString(key, null))

    /**
     * White space alone counts as blank, so "  " reads as null, the same as a missing value.
     */
    @JvmStatic
    fun blankToNull(value: String?): String? = if (value.isNullOrBlank()) null else value

    /**
     * Goes through ContextCompat so the one call works on every API level.
     */
    @JvmStatic
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** The colour a theme attribute of the context points at. */
    @JvmStatic
    fun resolveColor(context: Context, colorAttr: Int): Int {
        // Filled in by resolveAttribute; nothing is read from it until after that call.
        val value = TypedValue()
        // true makes the theme follow references until it reaches a final value.
        context.theme.resolveAttribute(colorAttr, value, true)
        // A resourceId of 0 means the attribute held a literal colour in data rather than a colour
        // resource.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /** Shows [text] in [view], or hides the view when there is none. */
    @JvmStatic
    fun setTextOrHide(view: android.widget.TextView, text: CharSequence?) {
        view.text = text
        // Empty text hides the view just as null does; GONE also gives up the space the view took.
        view.visibility = if (text.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    /** [text] without the white space at its ends. */
    @JvmStatic
    fun trimmed(text: CharSequence): CharSequence = text.trim()

    /** Subscribes on the IO scheduler. */
    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    /** Delivers on the main thread. */
    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** Subscribes on the computation scheduler. */
    @JvmStatic
    fun <T> onComputation(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.computation())

    /** Subscribes on the IO scheduler and delivers on the main thread. */
    @JvmStatic
    fun <T> observe(observable: Observable<T>): Observable<T> =
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
