package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Usage of the screens that make things: when one opens, and from where.
 */
object NavigationManager {
    /**
     * Logs that the creation screen opened from [navFrom], over the section [sectionId] and for the
     * topic [rootTopicId] when there are ones.
     */
    fun trackOpened(sectionId: String?, rootTopicId: String?, navFrom: String?) {
        // Either id may be null, for example when the screen opens with no section or topic. Each
        // call submits one enter event.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.magazine).apply {
            set(UsageEvent.CommonEventData.section_id, sectionId)
            set(UsageEvent.CommonEventData.target_id, rootTopicId)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
    }
}
