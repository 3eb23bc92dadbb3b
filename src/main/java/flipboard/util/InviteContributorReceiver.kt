/*
 * Records an invite_contributor usage event when this broadcast receiver fires. createIntent packs
 * the magazine remote id, partner id, invite link and nav source into extras, and onReceive reads
 * them back under the same keys and passes them to ContributorUsage.track.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.gui.board.ContributorUsage
import flipboard.toolbox.usage.UsageEvent

class InviteContributorReceiver : BroadcastReceiver() {

    companion object {
        /**
         * These keys must match the ones read in onReceive. partnerId may be null.
         */
        fun createIntent(context: Context, remoteId: String, partnerId: String?, inviteLink: String, navFrom: String): Intent {
            val intent = Intent(context, InviteContributorReceiver::class.java)
            intent.putExtra("extra_magazine_remote_id", remoteId)
            intent.putExtra("extra_magazine_partner_id", partnerId)
            intent.putExtra("extra_magazine_invite_link", inviteLink)
            intent.putExtra("extra_nav_from", navFrom)
            return intent
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // invite contributors
        val bundle = intent.extras
        // An intent with no extras tracks nothing, and any single key that is missing is passed on
        // as null.
        if (bundle != null) {
            ContributorUsage.track(UsageEvent.EventAction.invite_contributor, bundle.getString("extra_magazine_remote_id"),
                    bundle.getString("extra_magazine_partner_id"), bundle.getString("extra_magazine_invite_link"),
                    bundle.getString("extra_nav_from"))
        }
    }
}
