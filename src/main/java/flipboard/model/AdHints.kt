package flipboard.model

/**
 * The ad units a section or item may show ads from.
 */
class AdHints {
    /**
     * Empty rather than null when the JSON leaves units out.
     */
    var units: List<AdUnit> = emptyList()
}
