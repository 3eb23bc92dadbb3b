package flipboard.service

/**
 * Config holder that also keeps the account it was made for.
 */
class AccountDataLoader(user: User, val account: Account) : ConfigHolder(user) {
}
