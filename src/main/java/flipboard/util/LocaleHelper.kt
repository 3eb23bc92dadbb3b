package flipboard.util

import java.util.Locale

/** The device's locale as the app reads it. */
object LocaleHelper {
    /** Whether the device's locale is one of its own: a country is set beside the language. */
    @JvmStatic
    fun hasOwnLocale(): Boolean = Locale.getDefault().country.isNotEmpty()
}
