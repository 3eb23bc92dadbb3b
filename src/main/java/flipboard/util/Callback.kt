package flipboard.util

/**
 * Called once for each value handed out, e.g. each running activity of a kind.
 */
interface Callback<T> {
    /**
     * Takes one value per call; the caller decides how many calls come.
     */
    fun call(t: T)
}
