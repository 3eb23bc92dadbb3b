/*
 * Supplies a new ObjectHolder on each invocation, so no two calls share one.
 */
package flipboard.service

internal object ObjectFactory : () -> ObjectHolder {
    override fun invoke(): ObjectHolder = ObjectHolder()
}
