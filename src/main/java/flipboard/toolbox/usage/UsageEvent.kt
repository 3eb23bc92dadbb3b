package flipboard.toolbox.usage

/**
 * One analytics event: an action in a category plus its data fields. [submit] hands the event to
 * the usage manager, which stamps the app and device properties on it and uploads it.
 */
class UsageEvent private constructor(val event_action: EventAction, val event_category: EventCategory) {

    /** Data fields by [CommonEventData] name; a field set to null is left out. */
    val event_data: MutableMap<String, Any?> = LinkedHashMap()

    /** App, user and device properties, filled in by the usage manager when the event is submitted. */
    val properties: MutableMap<String, Any?> = LinkedHashMap()

    enum class EventAction {
        activated, ad_placement, crash_report, create, display_error, display_item, enter, exit,
        flip, hide, hint, hint_tap, playback, install_attribution, invite_contributor, like, pagebox_display, read_later, reload,
        share, tap, tap_action, tap_adds, tap_fetch_for_offline, tap_flip, tap_followers,
        tap_groups, tap_invite_contributor, tap_likes, tap_magazines, tap_share, unlike, viewed,
        // the item menu
        report, show_less, tap_item_overflow, tap_report, tap_show_less, tap_view_on_web
    }

    enum class EventCategory {
        app, firstlaunch, general, item, magazine, profile, section, toc, widget
    }

    /**
     * Each constant's name is the key in event_data, so renaming one changes the stored key.
     */
    enum class CommonEventData {
        ad_id, ad_type, display_style, flip_count, item_density_override, item_id, item_partner_id,
        item_type, magazine_list, method, nav_from, number_items, page_num, partner_id,
        partner_paywall_access_level, partner_paywall_status, referring_section_id, section_id,
        server_properties, source, success, tap_count, target_id, time_spent, type, url, view_count
    }

    /** Values of the type field. */
    enum class EventDataType {
        /**
         * Stored by name through set, as is any enum value.
         */
        add_another_magazine, category_selector, connect, create_account, empty_token
    }

    /** Values of the method field. */
    enum class MethodEventData {
        /**
         * Stored by name through set, for example cover as "cover".
         */
        anonymous_user, cover, existing_user, home_carousel, new_user, overflow_menu, unknown
    }

    /** Keys of one entry of the source field. */
    enum class SourceData {
        id, original_id, original_service_id, service_id
    }

    /**
     * Its name becomes the prod_type property in stamp.
     */
    enum class ProductType {
        android, briefing_plus
    }

    /**
     * Sets a data field and returns this event for chaining; a null value removes the field.
     * Enum values are stored by name.
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        // Removing the field instead of storing null keeps absent fields out of event_data
        // altogether.
        if (value == null) {
            event_data.remove(key.name)
        } else {
            // Enums become their names so the map holds plain values; MethodEventData.cover is
            // stored as "cover".
            event_data[key.name] = if (value is Enum<*>) value.name else value
        }
        return this
    }

    /**
     * Hands the event to the usage manager. With [batched] the event waits with the other batched
     * events and goes out with the next upload instead of being sent at once.
     */
    @JvmOverloads
    fun submit(batched: Boolean = false) {
        // Goes through the companion, so events submitted before a manager exists are held rather
        // than lost.
        UsageManager.submit(this, batched)
    }

    /**
     * For logs. For example, "UsageEvent(item/tap {item_id=5})".
     */
    override fun toString(): String = "UsageEvent($event_category/$event_action $event_data)"

    companion object {
        /**
         * The only way to build an event, since the constructor is private.
         */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent = UsageEvent(action, category)
    }
}
