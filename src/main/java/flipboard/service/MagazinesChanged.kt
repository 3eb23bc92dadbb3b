package flipboard.service

/**
 * The user's magazines changed; it adds nothing to UserEvent.
 */
class MagazinesChanged(user: User) : UserEvent(user) {
}
