/*
 * Adapts a lambda to Runnable and discards the value the lambda returns.
 */
package flipboard.service

internal class SupplierRunnable(private val action: () -> Any) : Runnable {
    override fun run() {
        action.invoke()
    }

}
