package flipboard.service

/**
 * Another user became the user of this device; it adds nothing to UserEvent.
 */
class UserChanged(user: User) : UserEvent(user) {
}
