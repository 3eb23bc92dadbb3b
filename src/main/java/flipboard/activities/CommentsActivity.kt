/*
 * onCreate resolves the section and item from ids in the intent. Without an item that has a social
 * activity id, it shows the empty state and stops. load fetches the item's commentary and keeps
 * only comment entries. showComments drops muted authors, builds the two-level rows that
 * CommentsAdapter binds, and sets the empty text. Sending, deleting and blocking go through
 * request, which reloads after every success. Muting and reporting edit the rows locally. replyTo
 * is set by a row's Reply and cleared after a successful send.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rx.ApiSubscriber
import flipboard.app.R
import flipboard.gui.comments.CommentAction
import flipboard.gui.comments.CommentEditText
import flipboard.gui.comments.CommentOverflowAction
import flipboard.gui.comments.CommentViewHolder
import flipboard.gui.comments.CommentaryHandler
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.UserState
import flipboard.service.CommentaryService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActionSheet
import flipboard.util.SocialActions
import flipboard.util.bindToActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The comments on one item of a section, loaded from the server, oldest first, each response under
 * the comment it answers; with "extra_highlight_first_comment" the first comment is marked. The
 * field at the bottom adds a comment, or a reply to the comment whose "Reply" was tapped.
 */
class CommentsActivity : FlipboardActivity(), CommentaryHandler, CommentViewHolder.VoteListener {
    /**
     * Its rows are replaced as a whole and followed by notifyDataSetChanged; they are never edited
     * in place.
     */
    private val adapter = CommentsAdapter()
    private lateinit var emptyView: TextView
    private lateinit var compose: CommentEditText
    private var highlightFirstComment = false
    /**
     * section and item stay null when an id is missing or does not resolve; every later action
     * returns early on null.
     */
    private var section: Section? = null
    private var item: FeedItem? = null
    /**
     * Set by replyToResponse and cleared only after a successful send, so a failed send keeps the
     * reply target.
     */
    private var replyTo: Commentary? = null

    /** A comment as the list shows it: how deep it sits, and the comment it answers. */
    private class Row(val comment: Commentary, val depth: Int, val parent: Commentary?)

    override val screenName: String
        get() = "comments"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comments_screen)
        highlightFirstComment = intent.getBooleanExtra(EXTRA_HIGHLIGHT_FIRST_COMMENT, false)
        emptyView = findViewById<TextView>(R.id.comments_empty)!!
        compose = findViewById<CommentEditText>(R.id.comments_compose)!!
        findViewById<View>(R.id.comments_send)!!.setOnClickListener { send() }
        val list = findViewById<RecyclerView>(R.id.comments_list)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // The id is looked up among the user's own sections, and the item inside that section; a
        // section that cannot be found leaves the item null too.
        section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.findSectionById(it) }
        item = intent.getStringExtra(EXTRA_ITEM_ID)?.let { section?.findItemById(it) }
        // Without a social activity id there is nothing to fetch and send() returns at once. The
        // empty list shows the "none" text.
        if (item?.getFlipboardSocialActivityId() == null) {
            showComments(emptyList())
            return
        }
        load()
    }

    /** Fetches the item's commentary; the merge into the item updates its counts. */
    private fun load() {
        // The local copy is the item the callback reads after the fetch.
        val item = item ?: return
        FlipboardManager.instance.commentaryService().fetchCommentary(listOf(item), object : CommentaryService.Callback {
            override fun onSuccess(result: CommentaryResult?) {
                if (!isRunning()) return
                // Reads the item's commentary after the service's merge. Entries with no type or
                // with type "comment" are kept and entries of any other type are dropped. Nothing
                // happens if isRunning() is false.
                showComments(item.commentary.commentary.orEmpty().filter { it.type == null || it.type == "comment" })
            }

            override fun onError(msg: String) {
                if (!isRunning()) return
                // The empty view doubles as the error line.
                emptyView.setText(R.string.please_try_again_later)
                emptyView.visibility = View.VISIBLE
            }
        })
    }

    private fun showComments(all: List<Commentary>) {
        // Comments by muted authors are left out; each top comment is followed by the responses to it.
        val muted = FlipboardManager.instance.user.getState().mutedAuthors.map { it.authorID }
        val comments = all.filter { it.userid !in muted }
        val rows = mutableListOf<Row>()
        // Example: with A (top), B replying to A, C (top) and D replying to A, the rows are A(0),
        // B(1), D(1), C(0). A response whose top comment is missing or muted is not shown.
        for (comment in comments.filter { !it.isResponse }) {
            rows += Row(comment, 0, null)
            // The null check keeps a top comment with a null id from collecting every response
            // whose inReplyTo is also null.
            comments.filter { it.inReplyTo != null && it.inReplyTo == comment.id }.forEach { rows += Row(it, 1, comment) }
        }
        adapter.rows = rows
        adapter.notifyDataSetChanged()
        // The text is set again on each call because the error path may have left the retry
        // message there.
        emptyView.setText(R.string.comments_none)
        emptyView.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Gives the comment rows the field at the bottom.
     */
    override fun getEditText(): CommentEditText = compose

    /**
     * Only remembers the target; the next send() posts the text as a reply to it.
     */
    override fun replyToResponse(item: FeedItem, comment: Commentary) {
        replyTo = comment
    }

    override fun onVote(comment: Commentary, vote: Commentary.CommentVote, action: String) {
        // The vote state is set on the comment before the vote is sent.
        comment.commentVoteState = vote
        SocialActions.voteComment(comment, vote)
    }

    /** Sends what the field holds as a comment on the item, or as a reply; the server's refusal shows as an error. */
    private fun send() {
        val socialId = item?.getFlipboardSocialActivityId() ?: return
        // Surrounding whitespace is trimmed, and an empty or all-blank field sends nothing.
        val text = compose.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        // A null replyTo id posts a top-level comment. onDone clears the field and the target, and
        // request then reloads the list.
        request(FlipboardManager.instance.flapClient.network.reply(socialId, text, replyTo?.id)) {
            compose.clear()
            replyTo = null
        }
    }

    /** Runs one of the item's comment actions. */
    private fun handle(action: CommentAction) {
        // An overflow action opens the comment's menu.
        when (action) {
            is CommentOverflowAction -> showOverflow(action)
        }
    }

    /** The comment's menu: delete one's own, report it, mute or block its author. */
    private fun showOverflow(action: CommentOverflowAction) {
        // adapterPosition is -1 when the row is gone; getOrNull then gives null and no menu opens.
        val row = adapter.rows.getOrNull(action.position) ?: return
        val comment = row.comment
        val item = item ?: return
        val section = section ?: return
        val sheet = ActionSheet.create(this)
        if (comment.canDelete) {
            sheet.addItem(R.string.comment_delete) {
                // After the server agrees, request reloads the comments, so the deleted one is
                // gone from the list.
                request(FlipboardManager.instance.flapClient.network.deleteComment(item.getFlipboardSocialActivityId()!!, comment.id!!)) {}
            }
        }
        if (SocialActions.isFlaggableComment(comment)) {
            sheet.addItem(R.string.flag_inappropriate) {
                SocialActions.confirmFlag(comment, section, item, supportFragmentManager, object : SocialActions.FlagCommentListener {
                    override fun onFlagged() {
                        // Reported comments leave the list at once; the server hides them from now on.
                        adapter.rows = adapter.rows.filter { it.comment !== comment && it.parent !== comment }
                        adapter.notifyDataSetChanged()
                    }
                }, compose)
            }
        }
        val authorId = comment.userid
        // Mute and block are offered only for a known author who is not the current user.
        if (authorId != null && authorId != FlipboardManager.instance.user.uid) {
            sheet.addItem(R.string.comment_mute_author) {
                val author = UserState.MutedAuthor()
                author.authorID = authorId
                author.authorUsername = comment.authorUsername
                author.authorDisplayName = comment.authorDisplayName
                author.serviceName = comment.service
                FlipboardManager.instance.user.muteAuthors(listOf(author))
                // Rebuilds from the rows now shown. The muted author's comments drop out, and so
                // do responses to them, because their top comment is no longer there.
                showComments(adapter.rows.map { it.comment })
                toast().showSuccess(getString(R.string.comment_author_muted))
            }
            sheet.addItem(R.string.comment_block_author) {
                // Uses "flipboard" as the service when the comment names none.
                request(FlipboardManager.instance.flapClient.network.block(listOf(authorId), comment.service ?: "flipboard")) {
                    toast().showSuccess(getString(R.string.comment_author_blocked))
                }
            }
        }
        sheet.show()
    }

    /** Sends [call]; when the server agrees runs [onDone] and reloads the comments, else shows its error. */
    private fun request(call: Observable<FlapObjectResult>, onDone: () -> Unit) {
        // The call runs on the io scheduler and its result is handled on the main thread, bound to
        // this screen.
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToActivity(this)
                .doOnNext { result ->
                    if (result.success) {
                        // onDone runs before load, so cleared state is in place when the reload
                        // starts.
                        onDone()
                        load()
                    } else {
                        toast().showError(result.errormessage ?: getString(R.string.please_try_again_later))
                    }
                }
                .doOnError { toast().showError(getString(R.string.please_try_again_later)) }
                .subscribe(ApiSubscriber())
    }

    /**
     * Inner class so that binding can read item and route taps to handle().
     */
    private inner class CommentsAdapter : RecyclerView.Adapter<CommentViewHolder>() {
        var rows: List<Row> = emptyList()

        override fun getItemCount(): Int = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_row, parent, false)
            return CommentViewHolder(this@CommentsActivity, this@CommentsActivity, view)
        }

        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            val row = rows[position]
            // A row exists only after load, which needs a non-null item, and item is never
            // reassigned afterwards, so item is set whenever a row binds.
            holder.bind(row.comment, item!!, row.depth, row.parent)
            // adapterPosition is read when the row is tapped, not when it is bound, so the menu
            // matches the row that was tapped even after the list changed.
            holder.onExpand = { handle(CommentOverflowAction(item!!.commentary, holder.adapterPosition)) }
            val highlighted = highlightFirstComment && position == 0
            // Only row 0 is tinted. Other rows get colour 0 (transparent), which clears the tint
            // on a recycled holder.
            holder.itemView.setBackgroundColor(if (highlighted) ContextCompat.getColor(holder.itemView.context, R.color.gray_light) else 0)
        }
    }

    companion object {
        /**
         * The section id is stored under "sid".
         */
        private const val EXTRA_SECTION_ID = "sid"
        private const val EXTRA_ITEM_ID = "extra_current_item"
        private const val EXTRA_NAV_FROM = "flipboard_nav_from"
        private const val EXTRA_HIGHLIGHT_FIRST_COMMENT = "extra_highlight_first_comment"

        @JvmStatic
        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String, highlightFirstComment: Boolean): Intent {
            val intent = Intent(context, CommentsActivity::class.java)
            intent.putExtra(EXTRA_SECTION_ID, section.remoteId)
            intent.putExtra(EXTRA_ITEM_ID, item.getId())
            intent.putExtra(EXTRA_NAV_FROM, navFrom)
            intent.putExtra(EXTRA_HIGHLIGHT_FIRST_COMMENT, highlightFirstComment)
            return intent
        }
    }
}
