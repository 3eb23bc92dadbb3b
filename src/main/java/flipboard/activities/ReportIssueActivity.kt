/*
 * Lets the user file a bug report. onCreate puts the screenshot URI from the intent into the form
 * and adds a Send item to the toolbar. send builds the issue from the form, adds the current
 * section's id and the current item as JSON, and submits it. The sending field holds the running
 * request, and onDestroy disposes it. A full success toasts the new issue key and closes the
 * screen; any other outcome leaves the screen open with an error.
 */
package flipboard.activities

import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import flipboard.app.R
import flipboard.gui.ReportIssueView
import flipboard.gui.ToastUtils
import flipboard.gui.actionbar.FLToolbar
import flipboard.json.JsonUtils
import flipboard.service.FlipboardManager
import flipboard.service.JiraClient
import flipboard.toolbox.observeOnMain
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

/**
 * The bug report screen: the user fills in [ReportIssueView], and Send files the issue with the
 * screenshot of the screen it was opened from (the [EXTRA_SCREENSHOT] file) and the diagnostic
 * attachments that [JiraClient.submitIssue] gathers. A refusal of the issue tracker is shown.
 */
class ReportIssueActivity : FlipboardActivity() {
    override val screenName: String
        get() = "report_issue"

    private var screenshot: Uri? = null
    private var sending: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.report_issue)
        val toolbar = findViewById<FLToolbar>(R.id.toolbar)!!
        toolbar.setTitle(R.string.report_issue_title)
        val reportView = findViewById<ReportIssueView>(R.id.report_issue_view)!!
        // A missing extra leaves screenshot null, so nothing is put in the form and null is passed
        // to submitIssue.
        screenshot = intent.getStringExtra(EXTRA_SCREENSHOT)?.let { Uri.parse(it) }
        screenshot?.let { reportView.restoreIssue(it, false, null) }
        toolbar.menu.add(0, R.id.report_issue_send, 0, R.string.report_issue_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        toolbar.addMenuItemClickListener(Toolbar.OnMenuItemClickListener { item ->
            if (item.itemId == R.id.report_issue_send) {
                send(reportView)
                true
            } else {
                false
            }
        })
    }

    private fun send(reportView: ReportIssueView) {
        // Only one send runs at a time. Both result handlers clear the field, which allows the
        // next send.
        if (sending != null) {
            return
        }
        // When buildIssue returns null, nothing is submitted.
        val issue = reportView.buildIssue() ?: return
        val manager = FlipboardManager.instance
        val section = manager.currentSection
        section?.let { issue.fields.setFeedId(it.remoteId) }
        manager.currentItem?.let { issue.itemData = JsonUtils.toJson(it) }
        sending = JiraClient.submitIssue(issue, screenshot, section)
                .observeOnMain()
                .subscribe({ result ->
                    sending = null
                    // A result that is not a success still has an issue key: the issue was
                    // created, and the report_issue_attachments_failed text is shown along with
                    // the error message.
                    if (result.success) {
                        ToastUtils.show(this, getString(R.string.report_issue_created, result.issueKey))
                        finish()
                    } else {
                        ToastUtils.showError(this, getString(R.string.report_issue_attachments_failed, result.issueKey, result.errorMessage))
                    }
                }, { error ->
                    sending = null
                    ToastUtils.showError(this, getString(R.string.report_issue_failed, trackerMessage(error)))
                })
    }

    /** The tracker's own words for a refused request, else the error's message. */
    private fun trackerMessage(error: Throwable): String {
        // For an HTTP error the body is parsed as an IssueResponse. Any other error, a missing
        // body, or an answer without messages falls back to the error's message and then to its
        // toString.
        val body = (error as? HttpException)?.response()?.errorBody()?.string()
        val answer = body?.let { JsonUtils.fromJson(it, JiraClient.IssueResponse::class.java) }
        return answer?.errorMessages?.takeIf { it.isNotEmpty() }?.joinToString(" ") ?: error.message ?: error.toString()
    }

    override fun onDestroy() {
        sending?.dispose()
        super.onDestroy()
    }

    companion object {
        /** The file URI of the screenshot to attach. */
        const val EXTRA_SCREENSHOT = "screenshot"
    }
}
