package flipboard.service

/**
 * Config holder for user data; it adds nothing to ConfigHolder.
 */
class UserDataLoader(user: User) : ConfigHolder(user) {
}
