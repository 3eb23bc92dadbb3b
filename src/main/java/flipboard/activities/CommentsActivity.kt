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
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.bindToActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The comments on one item of a section, loaded from the server, oldest first; with
 * "extra_highlight_first_comment" the first comment is marked.
 */
class CommentsActivity : FlipboardActivity() {
    private val adapter = CommentsAdapter()
    private lateinit var emptyView: TextView
    private var highlightFirstComment = false

    override val screenName: String
        get() = "comments"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comments_screen)
        highlightFirstComment = intent.getBooleanExtra(EXTRA_HIGHLIGHT_FIRST_COMMENT, false)
        emptyView = findViewById<TextView>(R.id.comments_empty)!!
        val list = findViewById<RecyclerView>(R.id.comments_list)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { FlipboardManager.instance.user.findSectionById(it) }
        val item = intent.getStringExtra(EXTRA_ITEM_ID)?.let { section?.findItemById(it) }
        val socialId = item?.getFlipboardSocialActivityId()
        if (socialId == null) {
            showComments(emptyList())
            return
        }
        FlipboardManager.instance.flapClient.network
                .getCommentary(listOf(socialId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindToActivity(this)
                .doOnNext { result ->
                    val comments = result.items?.firstOrNull { it.id == socialId }?.commentary.orEmpty()
                    showComments(comments.filter { it.type == null || it.type == "comment" })
                }
                .doOnError {
                    emptyView.setText(R.string.please_try_again_later)
                    emptyView.visibility = View.VISIBLE
                }
                .subscribe(ApiSubscriber())
    }

    private fun showComments(comments: List<Commentary>) {
        adapter.comments = comments
        adapter.notifyDataSetChanged()
        emptyView.setText(R.string.comments_none)
        emptyView.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class CommentsAdapter : RecyclerView.Adapter<CommentHolder>() {
        var comments: List<Commentary> = emptyList()

        override fun getItemCount(): Int = comments.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder {
            return CommentHolder(LayoutInflater.from(parent.context).inflate(R.layout.comments_row, parent, false))
        }

        override fun onBindViewHolder(holder: CommentHolder, position: Int) {
            val comment = comments[position]
            holder.authorView.text = comment.authorDisplayName ?: comment.authorUsername
            holder.textView.text = comment.text
            val highlighted = highlightFirstComment && position == 0
            holder.itemView.setBackgroundColor(if (highlighted) ContextCompat.getColor(holder.itemView.context, R.color.gray_light) else 0)
        }
    }

    private class CommentHolder(view: View) : RecyclerView.ViewHolder(view) {
        val authorView: TextView = view.findViewById<TextView>(R.id.comments_row_author)!!
        val textView: TextView = view.findViewById<TextView>(R.id.comments_row_text)!!
    }

    companion object {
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
