package flipboard.service

/**
 * Config holder for the user cache; it adds nothing to ConfigHolder.
 */
class UserCacheLoader(user: User) : ConfigHolder(user) {
}
