package flipboard.model

/**
 * One count of a profile (followers, articles, magazines, ...): the number and its display text.
 */
class Metric(var type: String = "") {
    /** The count as shown, e.g. "1.2K". */
    var value: String? = null
    /**
     * The unformatted count; 0 when the server leaves it out.
     */
    var raw: Int = 0
}
