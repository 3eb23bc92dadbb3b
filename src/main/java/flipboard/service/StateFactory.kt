/*
 * Supplies a new State on each invocation.
 */
package flipboard.service

internal object StateFactory : () -> State {
    override fun invoke(): State = State()
}
