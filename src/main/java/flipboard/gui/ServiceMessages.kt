package flipboard.gui

import android.content.Context
import flipboard.app.R
import flipboard.model.ConfigService

/**
 * The texts shown around liking and sharing on a service, named after the service.
 */
object ServiceMessages {

    /** Asks the user to log in to the service before liking. */
    @JvmStatic
    fun likeLoginMessage(context: Context, service: ConfigService): String {
        // The format takes the service name.
        return context.getString(R.string.login_alert_like_msg_format, service.getName())
    }

    /** Asks the user to log in to the service before sharing. */
    @JvmStatic
    fun shareLoginMessage(context: Context, service: ConfigService): String {
        return context.getString(R.string.login_alert_share_msg_format, service.getName())
    }

    /** Tells the user that a like ([doLike]) or an unlike did not go through. */
    @JvmStatic
    fun likeErrorMessage(context: Context, service: ConfigService, doLike: Boolean): String {
        // doLike picks the like message, otherwise the unlike one; both take the service name.
        return context.getString(if (doLike) R.string.like_error_msg_format else R.string.unlike_error_msg_format, service.getName())
    }
}
