package lib.toolbox

import android.content.Context
import android.content.pm.ApplicationInfo

/** True when the app came bundled with the device (installed on the system image). */
fun Context.hasBundleStatus(): Boolean = (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

/**
 * Null counts as empty: false for a null or an empty collection.
 */
fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = this != null && isNotEmpty()
