package flipboard.model

/**
 * The boards a board request made or returned.
 */
class BoardsResponse {
    /**
     * Stays empty, not null, when the response leaves results out.
     */
    var results: List<TocSection> = emptyList()
}
