package flipboard.util

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

object AccountUtil {

    /** The value with every character an HTTP header cannot carry (controls, non-ASCII) left out. */
    @JvmStatic
    fun sanitizeHeaderValue(value: String): String =
        value.filter { it == '\t' || it in ' '..'~' }

    /** A short confirmation at the bottom of the view, with an optional second line. */
    @JvmStatic
    fun showFeedback(view: View, activity: Activity, messageRes: Int, detail: String?) {
        val message = activity.getString(messageRes).let { if (detail != null) "$it\n$detail" else it }
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
    }
}
