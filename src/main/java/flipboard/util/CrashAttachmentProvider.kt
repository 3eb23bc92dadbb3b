/*
 * Supplies App Center Crashes with one plain-text attachment for each crash report. The text is
 * built from the app manager's version, system, display, crash and user details, read at the
 * moment the SDK asks for attachments.
 */
package flipboard.util

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardManager

internal class CrashAttachmentProvider : AbstractCrashesListener() {
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val manager = FlipboardManager.instance

        // The report argument is never read, so every report gets the same sections, assembled
        // fresh on each call; the last argument is the attachment's file name.
        return listOf(
                ErrorAttachmentLog.attachmentWithText("Additional Info: \n" +
                        "\n" +
                        "appVersion: " + manager.getAppVersion() + "\n" +
                        "systemInfo: " + manager.getSystemInfo() + "\n" +
                        "displayInfo: " + manager.getDisplayInfo() + "\n" +
                        "\n" +
                        "crashInfo: " + manager.getCrashInfo() + "\n" +
                        "\n" +
                        "userInfo: " + manager.user.getInfo(),
                        "additional_info.txt"
                )
        )
    }
}
