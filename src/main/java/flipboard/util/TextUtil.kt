package flipboard.util

import java.util.Locale

object TextUtil {
    /** Capitalises the first letter of every word: "world news" gives "World News". */
    @JvmStatic
    fun formatTitle(title: CharSequence): String =
        title.split(' ').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.getDefault()) } }
}
