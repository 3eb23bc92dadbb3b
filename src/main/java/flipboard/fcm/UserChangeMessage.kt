/*
 * Briefing message for a user switch; its token is null if the token request failed.
 */
package flipboard.fcm

import flipboard.service.User

class UserChangeMessage(val current: User, val previous: User?, val token: String?) : BriefingMessage()
