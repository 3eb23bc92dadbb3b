package flipboard.model

/**
 * One page of a user list (followers, ...); pageKey asks for the next page and is null on the
 * last one.
 */
class UserListResult {
    var items: List<FeedSectionLink>? = null
    /**
     * Null marks the last page; stop asking for more there.
     */
    var pageKey: String? = null
}
