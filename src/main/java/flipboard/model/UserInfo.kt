package flipboard.model

/**
 * The answer to a login or sign-up: either the error, or the user with their service accounts
 * and magazines. Some answers nest the user in userInfo.
 */
class UserInfo {
    /** Why a login failed. */
    class LoginDetails {
        var error: Int = 0
    }

    /**
     * False unless the answer sets it, so an answer without the field reads as a failure.
     */
    var success: Boolean = false
    var errormessage: String? = null
    var errorcode: Int = 0
    var loginDetails: LoginDetails? = null
    var experiments: Map<String, Any?>? = null
    var hasToc: Boolean = false
    /**
     * The nested user of answers that nest it; null in the others.
     */
    var userInfo: UserInfo? = null
    var userid: String? = null
    var myServices: List<UserService> = emptyList()
    var myReadLaterServices: List<UserService> = emptyList()
    var magazines: List<Magazine> = emptyList()
}
