/*
 * Reports whether the current service config disables networking while paused.
 */
package flipboard.service

internal object NetworkPauseCheck : () -> Boolean {
    override fun invoke(): Boolean = ServiceConfig.current.disableNetworkingWhenPaused
}
