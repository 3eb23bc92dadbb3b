package flipboard.service

/**
 * The user's state changed; it adds nothing to UserEvent.
 */
class UserStateChanged(user: User) : UserEvent(user) {
}
