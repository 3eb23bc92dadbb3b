package flipboard.model

/**
 * The user's settings kept on the server, such as the authors and sources they muted.
 */
class UserState {
    /** An author some action is aimed at. */
    open class TargetAuthor {
        var authorID: String? = null
        var authorUsername: String? = null
        var authorDisplayName: String? = null
        var serviceName: String? = null
    }

    /**
     * Same fields as TargetAuthor; a type of its own for the muted list.
     */
    class MutedAuthor : TargetAuthor()

    /**
     * Mutable so mutes can be added or removed in place.
     */
    var mutedAuthors: MutableList<MutedAuthor> = mutableListOf()
    var mutedSourceDomains: MutableList<String> = mutableListOf()
}
