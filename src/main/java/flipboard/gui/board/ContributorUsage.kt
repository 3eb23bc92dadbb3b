/*
 * Sends one magazine-category usage event for a step of inviting contributors, with the magazine's
 * id, partner, invite link and origin as its data.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage of inviting contributors to a magazine.
 */
object ContributorUsage {

    @JvmStatic
    fun track(action: UsageEvent.EventAction, magazineRemoteId: String?, partnerId: String?, inviteLink: String?, navFrom: String?) {
        // Each value may be null and is passed to set as it is; the event only goes out with
        // submit at the end of the chain.
        UsageEvent.create(action, UsageEvent.EventCategory.magazine)
                .set(UsageEvent.CommonEventData.section_id, magazineRemoteId)
                .set(UsageEvent.CommonEventData.partner_id, partnerId)
                .set(UsageEvent.CommonEventData.url, inviteLink)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }
}
