package flipboard.service

import flipboard.model.UserService

/**
 * One signed-in service account of the user (Flipboard itself, or an outside service), made from the
 * server's description of it.
 */
class Account(val userService: UserService) {

    /** The service id ("flipboard", "twitter", ...). */
    val service: String?
        get() = userService.service

    /**
     * The same value as service; both read userService.service.
     */
    val serviceName: String?
        get() = userService.service

    /** The name shown for the account: its display name, else its screen name. */
    val name: String?
        get() = userService.name ?: userService.screenname

    /** The account's user name (screen name) on the service. */
    val username: String?
        get() = userService.screenname

    /** The account's user id on the service. */
    val userid: String?
        get() = userService.userid

    /** The line shown under the account's name: its screen name on the service. */
    val description: String?
        get() = userService.screenname

    /** The avatar URL of the account, if it has one. */
    val icon: String?
        get() = userService.profileImageUrl

    /** The server's user record of the account; present once the account is signed in. */
    val userInfo: UserService?
        get() = if (userService.userid != null) userService else null

    /**
     * A null id, or one with no entry in the registry, counts as free: no config entry, no
     * paywall.
     */
    companion object {
        /** Whether content of [service] sits behind a subscription (its config has a subscribe link). */
        @JvmStatic
        fun hasPaywall(service: String?): Boolean =
                service != null && ConfigServiceRegistry.servicesById[service]?.subscribeWebLink != null
    }
}
