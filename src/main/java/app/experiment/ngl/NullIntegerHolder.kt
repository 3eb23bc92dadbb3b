/*
 * Exposes a constant nullable Int that is always null.
 */
package app.experiment.ngl

object NullIntegerHolder {

    val value: Int? = null
}
