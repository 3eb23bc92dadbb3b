package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.PopupActionMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions

/**
 * The actions a section offers wherever it is shown as a tile or a header.
 */
object SectionActions {
    object Menu {
        /**
         * Adds the section's actions to [menu]: share, block or unblock for someone else's profile,
         * and follow or unfollow when [includeFollow] is set. Each action is logged with
         * [method] as the way it was reached and [navFrom] as the screen.
         */
        fun addItems(
            menu: PopupActionMenu,
            activity: FlipboardActivity,
            section: Section,
            method: UsageEvent.MethodEventData,
            navFrom: String,
            includeFollow: Boolean
        ) {
            val user = FlipboardManager.instance.user
            menu.addItem(R.string.share_button) {
                // Every action is logged before it runs.
                logAction(section, method, navFrom, "share")
                SocialActions.shareSection(activity, section, navFrom)
            }
            // Block is offered only on a profile that has a known owner other than the signed-in
            // user.
            if (section.isProfile() && section.profileUserId != null && section.profileUserId != user.uid) {
                menu.addItem(if (section.isBlocked) R.string.unblock_button else R.string.block_button) {
                    // isBlocked is read at tap time, so the logged type matches the state being
                    // toggled from, even if it changed after the label was chosen.
                    logAction(section, method, navFrom, if (section.isBlocked) "unblock" else "block")
                    SocialActions.toggleBlock(section, activity)
                }
            }
            if (includeFollow) {
                // Follow or unfollow is chosen when the menu is built, from isInUserToc at that
                // moment.
                if (section.isInUserToc()) {
                    menu.addItem(R.string.unfollow_button) {
                        logAction(section, method, navFrom, "unfollow")
                        user.unfollowSection(section, true, navFrom, null, null)
                    }
                } else {
                    menu.addItem(R.string.follow_button) {
                        logAction(section, method, navFrom, "follow")
                        user.addSection(section, true, true, navFrom, null)
                    }
                }
            }
        }

        private fun logAction(section: Section, method: UsageEvent.MethodEventData, navFrom: String, type: String) {
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section).apply {
                set(UsageEvent.CommonEventData.section_id, section.remoteId)
                set(UsageEvent.CommonEventData.type, type)
                set(UsageEvent.CommonEventData.method, method)
                set(UsageEvent.CommonEventData.nav_from, navFrom)
            }.submit()
        }
    }
}
