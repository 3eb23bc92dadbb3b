package app.util

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import flipboard.model.ValidImage

/** The publisher as a label: a domain loses its "www." prefix, e.g. "www.news.example" is "news.example". */
val String.sourceLabel: String
    get() = trim().removePrefix("www.")

/** Copies of the images, so that a row holds its own list. */
fun List<ValidImage>.copyImages(): List<ValidImage> = map { it.copy() }

/** Shows [text], or hides the view when there is none. */
fun TextView.setTextOrHide(text: CharSequence?) {
    this.text = text
    // Null and empty text both hide the view; the text is still set either way.
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

/** The colour that the theme's attribute [attr] names. */
fun Context.getThemeColor(attr: Int): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    // A reference to a colour resource is resolved through it; otherwise the attribute holds the
    // colour value itself.
    return if (value.resourceId != 0) getColorCompat(value.resourceId) else value.data
}

/** The boolean that the theme's attribute [attr] holds, [default] when the theme sets none. */
fun getThemeBoolean(context: Context, attr: Int, default: Boolean): Boolean {
    val value = TypedValue()
    // An attribute that resolves to something other than a boolean also gives the default.
    return if (context.theme.resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) value.data != 0 else default
}

/** A string preference, or null when it is not set. */
fun SharedPreferences.getStringOrNull(key: String): String? = getString(key, null)

/** [dp] in pixels on this device. */
fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
