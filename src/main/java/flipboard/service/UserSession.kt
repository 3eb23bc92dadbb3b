package flipboard.service

/**
 * Adds nothing to ConfigHolder; it only gives a user-bound holder its own type.
 */
class UserSession(user: User) : ConfigHolder(user)
