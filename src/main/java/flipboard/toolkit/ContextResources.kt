package flipboard.toolkit

import android.app.Activity
import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat

/** The drawable of a resource, on every API level; a mutable copy so tinting it changes no other user. */
fun Context.getDrawableCompat(drawableRes: Int): Drawable =
    checkNotNull(ContextCompat.getDrawable(this, drawableRes)) { "no drawable $drawableRes" }.mutate()

/** A filter that paints the drawn pixels in the colour of the resource. */
fun Context.createColorFilter(colorRes: Int): ColorFilter =
    PorterDuffColorFilter(ContextCompat.getColor(this, colorRes), PorterDuff.Mode.SRC_IN)

/** Hides the soft keyboard shown for the focused view, if any. */
fun Activity.hideKeyboard() {
    // With no focused view there is no window token to hide from, so the keyboard is left as it
    // is.
    val view = currentFocus ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}
