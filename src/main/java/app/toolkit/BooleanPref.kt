package app.toolkit

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Boolean property kept in these preferences under [key], or under the property's own name when
 * no key is given; [defaultValue] until it is first set.
 */
fun SharedPreferences.booleanPref(key: String? = null, defaultValue: Boolean = false): ReadWriteProperty<Any?, Boolean> {
    val prefs = this
    return object : ReadWriteProperty<Any?, Boolean> {
        /**
         * The key is chosen on every read and write, so a property without a key is always stored
         * under its own name.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
                prefs.getBoolean(key ?: property.name, defaultValue)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            // apply() writes to disk in the background; a read straight after already sees the new
            // value.
            prefs.edit().putBoolean(key ?: property.name, value).apply()
        }
    }
}
