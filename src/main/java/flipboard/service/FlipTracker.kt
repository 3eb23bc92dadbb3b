package flipboard.service

/**
 * Counts the pages the user flips to: in all (kept in the settings) and the most pages seen in one
 * section.
 */
object FlipTracker {
    @JvmStatic
    fun onPageFlipped(position: Int, pagesSeen: Int) {
        val prefs = FlipboardManager.instance.sharedPreferences
        val editor = prefs.edit().putInt("pages_flipped", prefs.getInt("pages_flipped", 0) + 1)
        // Only raises the record: a shorter section later leaves the highest count in place.
        if (pagesSeen > prefs.getInt("most_pages_seen", 0)) {
            editor.putInt("most_pages_seen", pagesSeen)
        }
        editor.putInt("last_page_flipped_to", position)
        editor.apply()
    }
}
