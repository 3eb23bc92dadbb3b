package flipboard.fcm

import flipboard.service.User

/**
 * Tells Briefing about a user switch; previous and token may be null.
 */
class UserChangeMessage(current: User, previous: User?, token: String?) : Groupable()
