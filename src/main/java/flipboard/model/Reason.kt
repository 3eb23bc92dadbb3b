package flipboard.model

/** Why an entry or a section's entries are shown, e.g. "Trending in Travel", and the sections it names. */
class Reason {
    /**
     * Null when the server gives no text.
     */
    var text: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
}
