package core.toolbox

import android.content.SharedPreferences

/** The set of strings stored under [key], or null when there is none. */
fun SharedPreferences.readStringSet(key: String): Set<String>? = getStringSet(key, null)
