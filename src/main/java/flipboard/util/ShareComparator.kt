package flipboard.util

import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.service.FlipboardManager

/**
 * Orders share targets by how often the user picked them, most used first; targets used as often
 * keep alphabetical order by label.
 */
object ShareComparator : Comparator<IntentPickerSheetView.ActivityInfo> {
    override fun compare(first: IntentPickerSheetView.ActivityInfo, second: IntentPickerSheetView.ActivityInfo): Int {
        // These are the counts that recordUsage writes under usageKeyFor. A target never picked
        // counts as 0.
        val prefs = FlipboardManager.instance.sharedPreferences
        val firstCount = prefs.getInt(SocialActions.usageKeyFor(first), 0)
        val secondCount = prefs.getInt(SocialActions.usageKeyFor(second), 0)
        if (firstCount != secondCount) {
            // The arguments are swapped so that higher counts sort first.
            return secondCount.compareTo(firstCount)
        }
        // A null label compares as an empty string, so it sorts ahead of named targets.
        return first.label.orEmpty().compareTo(second.label.orEmpty(), ignoreCase = true)
    }
}
