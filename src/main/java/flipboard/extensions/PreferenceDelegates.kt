package flipboard.extensions

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Properties kept in shared preferences, under the name of the property.
 */
object PreferenceDelegates {
    /** A long kept in [prefs]; [defaultValue] until one is stored. */
    fun longPreference(prefs: SharedPreferences, defaultValue: Long = 0L): ReadWriteProperty<Any, Long> =
            object : ReadWriteProperty<Any, Long> {
                // The key is the property's name, so renaming the property starts again from
                // defaultValue.
                override fun getValue(thisRef: Any, property: KProperty<*>): Long = prefs.getLong(property.name, defaultValue)

                override fun setValue(thisRef: Any, property: KProperty<*>, value: Long) {
                    // apply() updates the in-memory value at once and writes to disk in the
                    // background.
                    prefs.edit().putLong(property.name, value).apply()
                }
            }
}
