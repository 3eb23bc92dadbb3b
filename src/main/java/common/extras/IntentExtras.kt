/*
 * Thin Intent extensions that return an int or a string extra.
 */
package common.extras

import android.content.Intent

fun Intent.intExtra(name: String, defaultValue: Int): Int = getIntExtra(name, defaultValue)

fun Intent.stringExtra(name: String): String? = getStringExtra(name)
