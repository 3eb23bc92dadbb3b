package flipboard.gui.comments

import android.app.Activity
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import flipboard.SignedInRule
import flipboard.SignedInRule.Companion.texts
import flipboard.activities.CommentsActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    @get:Rule
    val signedIn = SignedInRule()

    private lateinit var section: Section
    private lateinit var item: FeedItem

    /** Opens the Technology section, then the comments of its first post as the app's intent does. */
    private fun openComments(): CommentsActivity {
        // A plain activity serves as the launcher, and its shadow records what the navigator
        // starts.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        section = FlipboardManager.instance.user.findSectionById("topic/technology")!!
        SectionNavigator.fromSection(section).launch(from, "toc")
        // The section activity is built so the section loads. Its items only appear later, hence
        // the wait.
        Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        signedIn.settle { section.findItemById("tech-1") != null }
        item = section.findItemById("tech-1")!!
        val comments = Robolectric.buildActivity(CommentsActivity::class.java,
                CommentsActivity.createIntent(from, section, item, "social_card", false)).setup().get()
        signedIn.settle { "I want one." in shown(comments) }
        return comments
    }

    /** The texts of the comment rows (not of the field being written in). */
    private fun shown(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        // Measured and laid out at a fixed large size so the RecyclerView binds its rows. Without
        // a layout it has no children to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 4000)
        return texts(list)
    }

    private fun rowOf(activity: Activity, text: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        // first throws when no laid-out row shows the text.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }
    }

    /** Taps the link [label] ("Reply", "More") under the comment row showing [text]. */
    private fun tapLink(activity: Activity, text: String, label: String) {
        val stats = rowOf(activity, text).findViewById<TextView>(R.id.comment_stats)
        val spanned = stats.text as Spanned
        val start = spanned.toString().indexOf(label)
        // Finds the span covering the label's first occurrence in the stats text and clicks it as
        // a tap would.
        spanned.getSpans(start, start + label.length, ClickableSpan::class.java).first().onClick(stats)
    }

    private fun send(activity: Activity, text: String) {
        activity.findViewById<CommentEditText>(R.id.comments_compose).append(text)
        activity.findViewById<View>(R.id.comments_send).performClick()
    }

    /**
     * Only entries of type comment are kept, so other kinds of commentary on the post do not
     * count.
     */
    private fun onServer(): List<Commentary> = FlipboardManager.instance.flapClient.network.getCommentary(listOf(item.getFlipboardSocialActivityId()!!))
            .blockingFirst().items!!.first().commentary.orEmpty().filter { it.type == "comment" }

    private fun tapInSheet(text: String) {
        val sheet = ShadowDialog.getLatestDialog()
        // Depth-first search for the first TextView whose text is exactly the given label.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(sheet.window!!.decorView)!!.performClick()
    }

    @Test
    fun theCommentsAreListedAndANewCommentReachesTheServerAndTheItemsCount() {
        val comments = openComments()
        // The count is one before sending and must rise to two with the send.
        assertEquals(1, item.commentary.commentCount)
        send(comments, "Same here.")
        signedIn.settle { "Same here." in shown(comments) }
        assertEquals(listOf("I want one.", "Same here."), onServer().map { it.text })
        assertEquals(2, item.commentary.commentCount)
    }

    @Test
    fun aReplyAnswersTheCommentAndIsShownUnderIt() {
        val comments = openComments()
        tapLink(comments, "I want one.", "Reply")
        send(comments, "Me too.")
        signedIn.settle { "Me too." in shown(comments) }
        assertEquals("c-tech-1-1", onServer().first { it.text == "Me too." }.inReplyTo)
        // A reply is indented: its row has more start padding than the comment it answers.
        assertTrue(rowOf(comments, "Me too.").paddingStart > rowOf(comments, "I want one.").paddingStart)
    }

    @Test
    fun aReplyToACommentDeletedMeanwhileShowsTheServersError() {
        val comments = openComments()
        send(comments, "First thought.")
        signedIn.settle { "First thought." in shown(comments) }
        tapLink(comments, "First thought.", "Reply")
        // Deleted meanwhile on another device.
        val first = onServer().first { it.text == "First thought." }.id!!
        // Deleted through the network client directly, so the screen still holds the reply target
        // of the deleted comment.
        FlipboardManager.instance.flapClient.network.deleteComment(item.getFlipboardSocialActivityId()!!, first).blockingFirst()
        send(comments, "Second thought.")
        signedIn.settle { ShadowToast.getLatestToast() != null }
        // The toast shows the server's message naming the missing comment id.
        assertEquals("There is no comment $first", (ShadowToast.getLatestToast().view as TextView).text.toString())
        // The failed reply must not reach the server under any text that includes it.
        assertTrue(onServer().none { it.text?.contains("Second thought.") == true })
    }

    @Test
    fun theUserDeletesTheirOwnCommentFromItsMenu() {
        val comments = openComments()
        send(comments, "Typo here.")
        signedIn.settle { "Typo here." in shown(comments) }
        tapLink(comments, "Typo here.", "More")
        // The menu of the user's own comment offers deletion.
        tapInSheet("Delete comment")
        signedIn.settle { "Typo here." !in shown(comments) }
        assertEquals(listOf("I want one."), onServer().map { it.text })
    }

    @Test
    fun anotherUsersCommentIsReportedFromItsMenuAndLeavesTheList() {
        val comments = openComments()
        tapLink(comments, "I want one.", "More")
        tapInSheet("Report")
        // Reporting first asks for confirmation in an AlertDialog, and only the positive button
        // goes on.
        signedIn.settle { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the report, the server lists no comments for the post, and the list then drops the
        // row.
        signedIn.settle { onServer().isEmpty() }
        signedIn.settle { "I want one." !in shown(comments) }
    }

    @Test
    fun theAuthorOfACommentIsBlockedFromItsMenu() {
        val comments = openComments()
        tapLink(comments, "I want one.", "More")
        tapInSheet("Block the author")
        signedIn.settle { ShadowToast.getLatestToast() != null }
        assertEquals("Author blocked", (ShadowToast.getLatestToast().view as TextView).text.toString())
        val blocked = FlipboardManager.instance.flapClient.network.blocks("flipboard").blockingFirst().items
        // The blocked author must appear among the user's blocks on the server.
        assertTrue(blocked.any { it.userID == "1002" })
    }

    @Test
    fun mutingTheAuthorOfACommentTakesTheirCommentsOffTheList() {
        val comments = openComments()
        tapLink(comments, "I want one.", "More")
        tapInSheet("Mute the author")
        // Muting takes the author's comment off the list. The assertion repeats the wait's
        // condition so a timeout fails with the shown texts as its message.
        signedIn.settle { "I want one." !in shown(comments) }
        assertTrue(shown(comments).toString(), "I want one." !in shown(comments))
    }
}
