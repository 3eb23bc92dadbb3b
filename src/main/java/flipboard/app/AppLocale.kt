package flipboard.app

import java.util.Locale

/**
 * The locale the app's content is chosen by when the user picked no edition.
 */
object AppLocale {

    /** The device's locale as language and country, e.g. "en_US" (the language alone when there is no country). */
    @JvmStatic
    fun defaultLocale(): String = Locale.getDefault().let { if (it.country.isEmpty()) it.language else it.language + "_" + it.country }
}
