package app.util

/**
 * Receives the outcome of an operation: the object it ran on, the step or status reached, and an
 * optional extra value.
 */
interface Callback<A, B, C> {
    fun onResult(a: A, b: B, c: C?)
}
