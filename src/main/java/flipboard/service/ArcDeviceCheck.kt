/*
 * Reports whether the package manager lists the org.chromium.arc.device_management system feature.
 */
package flipboard.service

internal object ArcDeviceCheck : () -> Boolean {
    override fun invoke(): Boolean = FlipboardManager.instance.appContext.packageManager.hasSystemFeature("org.chromium.arc.device_management")
}
