package flipboard.model

/**
 * A group of the side panel the server sends with a section (a profile's counts and the like).
 */
class SidebarGroup {
    /** The counts of the group (followers, articles, ...); null in groups of other kinds. */
    var metrics: List<Metric>? = null
}
