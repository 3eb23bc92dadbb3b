package flipboard.notifications

import android.content.Context
import flipboard.service.FlipboardManager

/**
 * The user's notifications, as the app keeps them.
 */
object NotificationsHelper {
    /** The user has seen the notifications: the unread count, and so the badges, drop to 0. */
    @JvmStatic
    fun markAllRead(context: Context) {
        // Acts on whichever user is signed in at the time of the call.
        FlipboardManager.instance.user.markNotificationsRead()
    }
}
