package flipboard.service

/** A board (a followed section of the home) was removed. */
class BoardRemoved(user: User, val section: Section) : UserEvent(user)

/** The user followed [section]. */
class SectionFollowed(user: User, val section: Section) : UserEvent(user)

/** The user's accounts (name, avatar, services) changed. */
class ProfileUpdated(user: User) : UserEvent(user)

/** The like and flip counts kept on the device changed. */
class LocalCountsUpdated(user: User) : UserEvent(user)

/** The user logged out; its data on the device is gone. */
class LoggedOut(user: User) : UserEvent(user)

/** The list of followed sections changed; [contentsChanged] is false when only the order did. */
class SectionsChanged(user: User, val contentsChanged: Boolean) : UserEvent(user)

/** The count of unread notifications changed. */
class UnreadNotificationsUpdated(user: User) : UserEvent(user)
