package flipboard.model

/**
 * A section found by a search. Its remote id comes as a string or a number.
 */
class SearchResultItem {
    /**
     * Any?, not String: a cast to String fails when the server sent the id as a number.
     */
    var remoteid: Any? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var feedType: String? = null
    var imageURL: String? = null
}
