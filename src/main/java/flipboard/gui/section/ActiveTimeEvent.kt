package flipboard.gui.section

/**
 * The time in milliseconds ([durationMs]) a screen opened from the section [sectionId] was active,
 * posted to [SectionEvents.bus] when the screen closes.
 */
class ActiveTimeEvent(sectionId: String?, durationMs: Long) : SectionEvents.SectionUsageEvent(sectionId, durationMs)
