package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/**
 * The users the user blocked on a service, each as a link to the user's profile.
 */
class BlockedUsersResponse {
    /**
     * A plain Java field typed List<FeedSectionLink>, without wildcards; empty by default.
     */
    @JvmField
    var items: List<@JvmSuppressWildcards FeedSectionLink> = emptyList()
}
