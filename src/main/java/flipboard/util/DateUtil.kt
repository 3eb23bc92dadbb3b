package flipboard.util

import android.content.Context
import android.text.format.DateUtils

/**
 * Dates as the app shows them.
 */
object DateUtil {
    /**
     * [timeMillis] relative to now ("5 minutes ago"), [abbreviated] ("5 min. ago") or not.
     */
    @JvmStatic
    fun formatRelativeDate(context: Context, timeMillis: Long, abbreviated: Boolean): CharSequence =
            DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
}
