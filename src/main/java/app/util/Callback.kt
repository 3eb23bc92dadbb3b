package app.util

/**
 * Receives the outcome of an operation: the object it ran on, the step or status reached, and an
 * optional extra value.
 */
interface Callback<A, B, C> {
    /**
     * extra may be null, so callers must not count on it.
     */
    fun onResult(source: A, result: B, extra: C?)
}
