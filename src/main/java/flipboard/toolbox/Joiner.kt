package flipboard.toolbox

import java.util.Locale

/**
 * String building: format strings filled with arguments, and values joined with a separator.
 */
object Joiner {

    /** String.format in the default locale; a format without arguments comes back as it is. */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String =
        if (args.isEmpty()) format else String.format(Locale.getDefault(), format, *args)

    /**
     * Null values come out as "null", and an empty iterable gives an empty string.
     */
    @JvmStatic
    fun join(separator: String, values: Iterable<Any?>): String = values.joinToString(separator)
}
