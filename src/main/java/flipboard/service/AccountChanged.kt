package flipboard.service

/**
 * User event that also keeps the account signed in to or out of.
 */
class AccountChanged(user: User, val account: Account) : UserEvent(user) {
}
