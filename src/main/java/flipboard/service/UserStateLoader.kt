package flipboard.service

/**
 * Config holder for user state; it adds nothing to ConfigHolder.
 */
class UserStateLoader(user: User) : ConfigHolder(user) {
}
