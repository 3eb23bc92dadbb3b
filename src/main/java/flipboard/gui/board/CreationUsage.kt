package flipboard.gui.board

import flipboard.model.TocSection
import flipboard.service.MagazineVisibility
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage of the creation screen: one event per attempt to make a magazine or a board.
 */
object CreationUsage {
    /**
     * Logs the outcome of making a [type] ("magazine", or "bag_feed" for a board of picked sources):
     * [isSuccessful] is 1 or 0, [fromModule] the place the screen was opened from, and on success the
     * new magazine ([targetId], [targetName]) or board ([toSection]).
     */
    fun track(
        type: String = "magazine",
        visibility: MagazineVisibility? = null,
        isSuccessful: Int,
        fromModule: String?,
        targetId: String? = null,
        targetName: String? = null,
        toSection: TocSection? = null
    ) {
        // A board passes [toSection], which fills target_id and the list name when [targetId] and
        // [targetName] are null; explicit values take precedence. The visibility key is logged as
        // the method, or null without one.
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.type, type)
            set(UsageEvent.CommonEventData.method, visibility?.key)
            set(UsageEvent.CommonEventData.success, isSuccessful)
            set(UsageEvent.CommonEventData.nav_from, fromModule)
            set(UsageEvent.CommonEventData.target_id, targetId ?: toSection?.remoteid)
            set(UsageEvent.CommonEventData.magazine_list, targetName ?: toSection?.title)
        }.submit()
    }
}
