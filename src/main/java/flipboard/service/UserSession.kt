package flipboard.service

/**
 * Adds nothing to UserEvent; it only gives a user-bound event its own type.
 */
class UserSession(user: User) : UserEvent(user)
