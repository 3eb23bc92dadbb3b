package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * The tabs of the profile page: the magazine grid and the groups list. [index] is the tab's child
 * in the page's flipper, [metricType] the metric of the header bar that selects it and
 * [usageType] the action logged when it is picked.
 */
enum class Groupable(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    MAGAZINES(0, "magazineCount", UsageEvent.EventAction.tap_magazines),
    GROUPS(1, "groupCount", UsageEvent.EventAction.tap_groups)
}
