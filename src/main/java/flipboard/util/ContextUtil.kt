package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The activity behind a context, looking through context wrappers; null when there is none. */
fun Context.findActivity(): Activity? {
    var context: Context? = this
    // An activity is itself a wrapper, so each wrapper is checked before unwrapping; a base that
    // is no wrapper ends the search with null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
