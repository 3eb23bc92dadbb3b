package flipboard.util

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import flipboard.service.FlipboardManager

internal class CrashAttachmentProvider : AbstractCrashesListener() {
    /**
     * Builds a single plain-text attachment, "additional_info.txt", with app, system, display,
     * crash and user details for the crash report.
     */
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val u = FlipboardManager.instance

        return listOf(
                ErrorAttachmentLog.attachmentWithText("Additional Info: \n" +
                        "\n" +
                        "appVersion: " + u.getAppVersion() + "\n" +
                        "systemInfo: " + u.getSystemInfo() + "\n" +
                        "displayInfo: " + u.getDisplayInfo() + "\n" +
                        "\n" +
                        "crashInfo: " + u.getCrashInfo() + "\n" +
                        "\n" +
                        "userInfo: " + u.user.getInfo(),
                        "additional_info.txt"
                )
        )
    }
}
