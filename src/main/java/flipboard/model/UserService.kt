package flipboard.model

/**
 * The user's account on one service, as the server reports it.
 */
class UserService {
    var service: String? = null
    var userid: String? = null
    var screenname: String? = null
    var name: String? = null
    var profileImageUrl: String? = null
    var accessLevel: String? = null
    var email: String? = null
    /**
     * False unless the server reports the address as confirmed.
     */
    var confirmedEmail: Boolean = false
}
