/*
 * Process-wide mutable values that client tests in Experiments set.
 */
package app.experiments

object ExperimentFlags {

    var isExperimentEnabled = false

    var experimentValue = 0
}
