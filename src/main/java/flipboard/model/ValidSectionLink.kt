package flipboard.model

/**
 * A section link checked to have a remote id.
 */
data class ValidSectionLink(
        val remoteid: String,
        val title: String? = null,
        val description: String? = null,
        val type: String? = null,
        val feedType: String? = null,
        val service: String? = null,
        val userID: String? = null,
        val image: ValidImage? = null,
        val isPrivate: Boolean = false,
        val isFollowingAuthor: Boolean = false
)

/** Null when the link has no remote id to open. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    /**
     * Copied to a local so the null check smart-casts it to String.
     */
    val id = remoteid
    /**
     * An empty id counts as missing, like null.
     */
    if (id.isNullOrEmpty()) {
        return null
    }
    return ValidSectionLink(id, title, description, type, feedType, service, userID, image?.toValidImage(), _private, isFollowingAuthor)
}
