package flipboard.model

/**
 * Who an item or section cover is by.
 */
data class AuthorCore(
        val authorDisplayName: String?,
        val authorSectionLink: ValidSectionLink?,
        val authorImage: ValidImage?,
        val authorUsername: String?
)
