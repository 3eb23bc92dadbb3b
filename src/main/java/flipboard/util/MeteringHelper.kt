package flipboard.util

import android.content.Context
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import java.util.Calendar

/**
 * The metered paywall of sources that let readers see a few of their articles each month before
 * they sign in to (or subscribe at) the source. The articles seen are counted per source and month.
 */
object MeteringHelper {
    /** NONE: the item may not be shown; METERED: shown, and counted; FULL: shown freely. */
    enum class Result { NONE, METERED, FULL }

    /** How the reader left the paywall. */
    enum class ExitPath { subscribe, signIn }

    private const val PREFS = "metering"

    /**
     * Calendar months count from 0, so January ends the key in "-0"; each new month starts an
     * empty set.
     */
    private fun key(service: String): String {
        val now = Calendar.getInstance()
        return "$service-${now.get(Calendar.YEAR)}-${now.get(Calendar.MONTH)}"
    }

    private fun seen(context: Context, service: String): Set<String> =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(key(service), null) ?: emptySet()

    @JvmStatic
    fun checkAccess(context: Context, item: FeedItem?): Result {
        val service = item?.contentService
        // An item that is missing, not metered, or without a source is shown freely.
        if (item == null || !item.meteringEnabled || service == null) return Result.FULL
        val manager = FlipboardManager.instance
        // A user with an account at the source is never metered.
        if (manager.user.getAccount(service) != null) return Result.FULL
        val limit = manager.getConfigService(service).meteringFreeArticles
        val seen = seen(context, service)
        // An article already counted stays readable; with a limit of 3 and 3 seen, a fourth gets
        // NONE.
        return if (item.id in seen || seen.size < limit) Result.METERED else Result.NONE
    }

    /** Counts [item] among the articles of its source seen this month, when it is metered. */
    @JvmStatic
    fun trackItemOpened(context: Context, item: FeedItem) {
        val service = item.contentService ?: return
        val id = item.id ?: return
        // FULL and NONE items are not counted; reopening an article adds nothing, as the ids form
        // a set.
        if (checkAccess(context, item) != Result.METERED) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Writes a new set rather than changing the one getStringSet returned, which must not be
        // changed in place.
        prefs.edit().putStringSet(key(service), seen(context, service) + id).apply()
    }
}
