/*
 * Responds to every broadcast it receives, whatever its intent, by asking FlipboardManager to
 * refresh the Briefing token for the current user, with null as the second argument.
 */
package flipboard.briefing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import flipboard.service.FlipboardManager

class BriefingRefreshTokenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        FlipboardManager.instance.refreshBriefingToken(FlipboardManager.instance.user, null)
    }
}
