/*
 * Exercises the settings screen's debug tools end to end. Each test reaches a tool by tapping its
 * titled row in a freshly built settings activity and building the intent that row starts. The
 * explorer test walks list rows into nested explorer screens. The report tests fill the report
 * form and send it through the toolbar menu, then read the outcome from the latest toast and from
 * the issues the tracker server stored. The request log tests read RequestLogStore entries after
 * real calls to the signed-in rule's server.
 */
package flipboard.debug

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.activities.JsonExplorerActivity
import flipboard.activities.ReportIssueActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.ReportIssueView
import flipboard.gui.actionbar.FLToolbar
import flipboard.io.RequestLogStore
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.server.JiraServer
import java.time.Duration

/**
 * The debug tools of the settings screen: the JSON explorer, the bug report and the request log.
 * Native graphics: the report screen shows the screenshot through ImageView.setImageURI, and on SDK
 * 35 the legacy graphics shadows do not make an image decoder from a file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DebugToolsTest {
    @get:Rule
    val signedIn = SignedInRule()

    @Before
    fun pointAtTheTracker() {
        // Runs before every test so reports go to the shared tracker server. commit writes the
        // preference synchronously, before the test body starts.
        FlipboardManager.instance.sharedPreferences.edit().putString("jira_baseurl", jira.baseUrl).commit()
    }

    /** Runs the main looper, its clock moving on, until [until] holds or about ten seconds passed. */
    private fun settle(until: () -> Boolean) {
        // Each round advances the looper clock by 50 ms, then checks the condition, then sleeps 50
        // ms of real time so background threads can get on. If the condition never holds, the loop
        // just ends and the caller's assertion reports the failure.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (until()) return
            Thread.sleep(50)
        }
    }

    /** Taps the settings row titled [title] and gives the intent it starts. */
    private fun fromSettings(title: String) = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().let { settings ->
        rows(settings.window.decorView).first { it.text.toString() == title }.performClick()
        // The tap starts the tool's activity, and the shadow hands back that intent without
        // running it.
        shadowOf(settings).nextStartedActivity
    }

    /**
     * Flattens the view tree depth first into its TextViews, so any TextView subclass counts as a
     * row. A title shown twice resolves to the first one in tree order.
     */
    private fun rows(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps row [position] of the explorer's list and opens the explorer screen it starts. */
    private fun walkInto(explorer: JsonExplorerActivity, position: Int): JsonExplorerActivity {
        val list = explorer.findViewById<ListView>(R.id.debug_listview)
        // performItemClick with a null view still fires the list's item click listener for that
        // position, which starts the next explorer screen.
        list.performItemClick(null, position, position.toLong())
        return Robolectric.buildActivity(JsonExplorerActivity::class.java, shadowOf(explorer).nextStartedActivity).setup().get()
    }

    @Test
    fun theExplorerWalksFromASectionIntoAnItemsJson() {
        val top = Robolectric.buildActivity(JsonExplorerActivity::class.java, fromSettings("JSON explorer")).setup().get()
        val list = top.findViewById<ListView>(R.id.debug_listview)
        // The top explorer lists exactly two entries, with the section entry first, so row 0 leads
        // into a section.
        assertEquals(listOf(JsonExplorerActivity.DisplayType.SECTION, JsonExplorerActivity.DisplayType.ALL_SECTIONS),
                (0 until list.adapter.count).map { list.adapter.getItem(it) })

        val section = walkInto(top, 0)
        val items = section.findViewById<ListView>(R.id.debug_listview)
        // Waits for at least two rows because the item read below sits at position 1. The safe
        // call covers an adapter that is not set yet.
        settle { (items.adapter?.count ?: 0) > 1 }
        val first = items.adapter.getItem(1) as FeedItem

        val item = walkInto(section, 1)
        val json = item.findViewById<TextView>(R.id.json)
        settle { json.text.isNotEmpty() }
        // The pretty-printed JSON must hold the item's id and title as "key": "value". The whole
        // text is the message shown when the match fails.
        assertTrue(json.text.toString(), json.text.contains("\"id\": \"${first.id}\""))
        assertTrue(json.text.toString(), json.text.contains("\"title\": \"${first.title}\""))
    }

    /** Opens the report screen from Settings, fills in [reporter] and [summary] in area Android, and taps Send. */
    private fun report(reporter: String, summary: String): ReportIssueActivity {
        val screen = Robolectric.buildActivity(ReportIssueActivity::class.java, fromSettings("Report an issue")).setup().get()
        val form = screen.findViewById<ReportIssueView>(R.id.report_issue_view)
        form.findViewById<TextView>(R.id.debug_reporter).text = reporter
        // The spinner selects as on a device: its listener hears of it once the spinner is laid out again.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // The area is picked by the enum's ordinal, so the spinner's entries must follow the order
        // of ReportIssueView.Area.
        form.findViewById<Spinner>(R.id.debug_area).setSelection(ReportIssueView.Area.AND.ordinal)
        form.findViewById<FLEditText>(R.id.debug_summary).setText(summary)
        form.findViewById<FLEditText>(R.id.debug_issue).setText("The list stops at the first page")
        // Lets the spinner's delayed selection and the text changes reach the form before sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Sending goes through the toolbar menu item, as a tap on the send action does.
        screen.findViewById<FLToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.report_issue_send, 0)
        return screen
    }

    /**
     * Null until some toast has been shown. The text is read from the toast's view, which must be
     * a TextView.
     */
    private fun toast(): String? = (ShadowToast.getLatestToast()?.view as TextView?)?.text?.toString()

    @Test
    fun aReportLandsOnTheTrackerWithTheScreenshotAndTheAttachments() {
        // The tracker keeps issues across tests, so the expected key is derived from the count
        // before. With 3 stored earlier, the toast must read "Issue FL-4 created".
        val before = jira.issues().size
        val screen = report("robin", "Paging stops")
        settle { toast() != null }
        assertEquals("Issue FL-${before + 1} created", toast())
        // A successful send closes the report screen.
        assertTrue(screen.isFinishing)
        // The screenshot must be showing on the screen.
        assertTrue(screen.findViewById<ImageView>(R.id.debug_attachment).drawable != null)
        val issue = jira.issues().last()
        assertEquals("Paging stops", issue.fields["summary"].asString)
        assertEquals("robin", issue.fields.getAsJsonObject("reporter")["name"].asString)
        assertTrue(issue.fields["description"].asString.contains("Issue: The list stops at the first page"))
        // The report carries all eight attachments. containsAll allows extra ones, and the key
        // list is the failure message.
        assertTrue(issue.attachments.keys.toString(), issue.attachments.keys.containsAll(listOf("screenshot.jpg", "history.json",
                "userState.json", "appSharedPrefs.json", "favorites.json", "apiRequests.json", "networkInfo.json", "config.json")))
        val jpeg = issue.attachments["screenshot.jpg"]!!
        // A JPEG file begins with the bytes FF D8, so this checks the attachment is a JPEG and not
        // just non-empty bytes.
        assertTrue(jpeg.size > 2 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte())
        // The request log attachment must name the app's own server.
        assertTrue(String(issue.attachments["apiRequests.json"]!!).contains(signedIn.flap.server.baseUrl))
    }

    @Test
    fun aReportWithoutAReporterIsRefusedBeforeSending() {
        val before = jira.issues().size
        val screen = report("", "Paging stops")
        // The missing reporter is refused before any network work, so one idle of the looper is
        // enough and no waiting is needed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Enter your issue tracker username", toast())
        assertTrue(!screen.isFinishing)
        // Nothing reached the tracker.
        assertEquals(before, jira.issues().size)
    }

    @Test
    fun aReporterUnknownToTheTrackerIsRefused() {
        val before = jira.issues().size
        report("nobody", "Paging stops")
        settle { toast() != null }
        // The tracker's own error text follows a fixed prefix in the toast.
        assertEquals("The issue could not be reported: No user results", toast())
        assertEquals(before, jira.issues().size)
    }

    @Test
    fun theTrackersRefusalShows() {
        val before = jira.issues().size
        // An empty summary passes the app's own checks. The tracker refuses it, and the screen
        // stays open for another try.
        val screen = report("robin", "")
        settle { toast() != null }
        assertEquals("The issue could not be reported: You must specify a summary of the issue.", toast())
        assertTrue(!screen.isFinishing)
        assertEquals(before, jira.issues().size)
    }

    @Test
    fun theRequestLogRecordsTheAppsApiRequests() {
        val sections = signedIn.followedOnServer()
        // Matched by URL prefix, so anything after the path still matches. first takes the
        // earliest matching entry.
        val entry = RequestLogStore.loadEntries().first { it.url.startsWith(signedIn.flap.server.baseUrl + "v1/users/toc") }
        assertTrue(entry.finished)
        assertEquals(200, entry.statusCode)
        assertEquals("GET", entry.httpMethod)
        // The logged response keeps the sections list, and its size must equal what the server
        // returned.
        val logged = entry.response["sections"] as List<*>
        assertEquals(sections.size, logged.size)
    }

    @Test
    fun theRequestLogRecordsAnApiRequestThatFailed() {
        // With the server stopped, the toc request must fail. The log must still hold it as
        // finished, with an exception in its response.
        signedIn.flap.server.stop()
        assertTrue(runCatching { FlipboardManager.instance.flapClient.network.getToc().blockingFirst() }.isFailure)
        // response may be null on some entries, hence the safe call.
        val failed = RequestLogStore.loadEntries().filter { it.url.startsWith(signedIn.flap.server.baseUrl + "v1/users/toc") && it.response?.get("exception") != null }
        assertTrue(failed.isNotEmpty())
        assertTrue(failed.first().finished)
        assertEquals("GET", failed.first().httpMethod)
    }

    /**
     * Kept in the companion so the server and its one reporter user outlive each test instance.
     * Issues from earlier tests stay stored there.
     */
    companion object {
        /** The tracker stand-in, made once per process: the app makes its tracker client once. */
        private val jira by lazy { JiraServer.start().apply { addUser("robin", "robin@example.com") } }
    }
}
