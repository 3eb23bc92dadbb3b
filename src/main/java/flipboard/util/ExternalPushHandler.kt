package flipboard.util

import android.content.Context
import com.adjust.sdk.Adjust

/**
 * The push messages and token that belong to the attribution SDK (Adjust) rather than to the app:
 * the token goes to the SDK for its uninstall tracking, and its silent messages stop here.
 */
object ExternalPushHandler {

    /** Gives the SDK the current push token. */
    @JvmStatic
    fun updateToken(context: Context, token: String) {
        // Handed on as is; each new token should come through here so that the SDK holds the
        // current one.
        Adjust.setPushToken(token, context)
    }

    /** True when [data] is a message of the SDK (it carries "adjust_purpose"); such a message is not shown. */
    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>): Boolean = data.containsKey("adjust_purpose")
}
