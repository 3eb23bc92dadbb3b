package app.util

import android.content.Context
import androidx.core.content.ContextCompat

/** The colour of a colour resource, on every API level. */
fun Context.getColorCompat(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)
