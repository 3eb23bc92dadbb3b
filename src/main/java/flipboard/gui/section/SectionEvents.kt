package flipboard.gui.section

import android.os.SystemClock
import app.usage.UsageEvents
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Usage of one visit to a section: an enter event when it loads and an exit event when it unloads,
 * with the time it was in view, the pages flipped, the items tapped and the usage other screens
 * reported for it meanwhile. [section] and [item] are the section and item the visit came from.
 */
class SectionEvents(private val section: Section?, private val item: FeedItem?) {

    /**
     * Reset by each loadSection. Other screens raise pageCount and clickCount; trackPageboxShown
     * raises usageCount.
     */
    var pageCount = 0
    var clickCount = 0
    var usageCount = 0L

    /** Elapsed time when the visit's clock last started, or 0 while it is stopped. */
    private var resumedAt = 0L
    private var activeTime = 0L
    private var loaded = false

    /**
     * Resets the counts and starts the clock. A second load without an unload drops what the first
     * one counted.
     */
    fun loadSection(section: Section, navFrom: String) {
        loaded = true
        pageCount = 0
        clickCount = 0
        usageCount = 0
        activeTime = 0
        resumedAt = SystemClock.elapsedRealtime()
        val event = UsageEvents.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        // this.section is the section the visit came from, not the section being loaded.
        this.section?.let { from ->
            // The section the user came from is the referrer unless an ad already is.
            if (!event.event_data.containsKey(UsageEvent.CommonEventData.referring_section_id.name)) {
                event[UsageEvent.CommonEventData.referring_section_id] = from.remoteId
            }
        }
        // Null when the visit did not come from an item.
        event[UsageEvent.CommonEventData.item_id] = item?.id
        event.submit()
    }

    fun unloadSection(section: Section, navFrom: String) {
        // Stops the clock first, so the time up to now is in activeTime. With loaded false, a
        // later onResume cannot start it again.
        onPause()
        loaded = false
        val event = UsageEvents.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.exit, section)
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        // In milliseconds of elapsedRealtime, which wall clock changes do not move. Resumed at 10
        // 000, paused at 25 000, resumed at 40 000 and unloaded at 45 000 gives 20 000.
        event[UsageEvent.CommonEventData.time_spent] = activeTime
        event[UsageEvent.CommonEventData.page_num] = pageCount
        event[UsageEvent.CommonEventData.tap_count] = clickCount
        event[UsageEvent.CommonEventData.view_count] = usageCount
        event.submit()
    }

    /** Starts the clock again when the screen comes back while the section is loaded. */
    fun onResume() {
        // Resuming while the clock already runs would move its start later and lose the time since
        // then.
        if (loaded && resumedAt == 0L) {
            resumedAt = SystemClock.elapsedRealtime()
        }
    }

    /** A page box (a card of suggestions) of [type] was shown with [item] in [section]. */
    fun trackPageboxShown(section: Section?, item: FeedItem, displayStyle: String, type: String) {
        usageCount++
        val event = UsageEvents.itemEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.pagebox_display, section ?: this.section, item, null)
        event[UsageEvent.CommonEventData.display_style] = displayStyle
        event[UsageEvent.CommonEventData.type] = type
        event.submit()
    }

    /** Stops the clock; the time so far is kept for the exit event. */
    fun onPause() {
        // 0 marks a stopped clock, so a second pause adds nothing.
        if (resumedAt != 0L) {
            activeTime += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = 0L
        }
    }

    /**
     * Usage another screen reports for a section: [count] is what it measured (items viewed, or
     * milliseconds spent) while it was opened from the section [sectionId].
     */
    open class SectionUsageEvent(val sectionId: String?, val count: Long)

    /** The bus other screens post their section usage to. */
    class UsageBus {
        /**
         * Serialized, so posts may come from any thread.
         */
        private val subject = PublishSubject.create<SectionUsageEvent>().toSerialized()

        fun post(event: SectionUsageEvent) {
            subject.onNext(event)
        }

        /**
         * A PublishSubject keeps no past events: subscribers see only what is posted after they
         * subscribe.
         */
        val events: Observable<SectionUsageEvent>
            get() = subject
    }

    companion object {
        @JvmField
        val bus = UsageBus()

        @JvmStatic
        val usageEvents: Observable<SectionUsageEvent>
            get() = bus.events

        /**
         * The server described the section again while its screen waits for the first items: the
         * screen takes the section's title as it is now (the title the system shows for it).
         */
        @JvmStatic
        fun handleSectionChanged(activity: FlipboardActivity, section: Section, newSection: Section) {
            (newSection.title ?: section.title)?.let { activity.title = it }
        }
    }
}
