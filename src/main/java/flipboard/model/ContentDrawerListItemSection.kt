package flipboard.model

/**
 * A section entry of a content list (the content guide, the drawer). Its remote id comes as a
 * string or a number.
 */
class ContentDrawerListItemSection {
    /**
     * Untyped because the id comes as a string or a number, so callers must handle both.
     */
    var remoteid: Any? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var feedType: String? = null
    var imageURL: String? = null
}
