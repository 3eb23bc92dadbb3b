package flipboard.model

/**
 * The user a magazine or item is by.
 */
class Author {
    var userid: String? = null
    var authorUsername: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
}
