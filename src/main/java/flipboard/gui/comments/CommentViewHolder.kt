/*
 * Binds one comment row in a RecyclerView list: the author name and avatar, the body with section
 * links, a relative timestamp, an optional service icon, and a line of reply and more links
 * followed by the current vote label. The constructor wires the click handlers once. Those
 * handlers read the lateinit comment and replyItem fields, so bind() must run before any tap. Vote
 * toggles change their own checked state and relabel the row locally, then report to VoteListener.
 * Reply taps go through CommentaryHandler, and more taps call onExpand.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import flipboard.app.R
import flipboard.common.ColorUtils
import flipboard.toolbox.PrefReader
import flipboard.toolbox.ViewTextUtils

import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindDimen
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTitles
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.DateUtil
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader
import flipboard.util.SocialActions

/**
 * commentaryHandler is a var, and the reply link reads it when tapped, so a replaced handler takes
 * effect without rebinding.
 */
class CommentViewHolder(
        var commentaryHandler: CommentaryHandler,
        private val onVoteListener: VoteListener,
        itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Used for image loading, section navigation, colors and the soft keyboard.
     */
    private val context: Context = itemView.context

    private val avatarImageView: ImageView by bindView(R.id.comment_avatar)
    private val usernameTextView: TextView by bindView(R.id.comment_name)
    private val commentBodyTextView: TextView by bindView(R.id.comment_body)
    private val commentActionsTextView: TextView by bindView(R.id.comment_stats)
    private val timestampTextView: TextView by bindView(R.id.comment_timestamp)
    private val commentResponseHeader: FLTextView by bindView(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton by bindView(R.id.comment_downvote)

    private val serviceIconView: FLMediaView by bindView(R.id.comment_service_icon)

    /**
     * setRemoving shows exactly one of these two layouts: the actions row or the removing status
     * row.
     */
    private val commentActionsView: View by bindView(R.id.comment_actions_layout)
    private val commentRemovingStatusView: View by bindView(R.id.comment_removing_status_layout)
    private val commentRemovingProgressView: FLBusyView by bindView(R.id.comment_removing_progress)

    private val replyString: String by bindString(R.string.reply_button)
    private val separator: String by bindString(R.string.list_tags_separator)
    private val moreString: String by bindString(R.string.more_button)
    private val upvotedLabel: String by bindString(R.string.upvoted_label)
    private val downvotedLabel: String by bindString(R.string.downvoted_label)

    /**
     * avatarSize sizes the placeholder avatar; the two paddings combine in computeIndent.
     */
    private val avatarSize: Int by bindDimen(R.dimen.content_drawer_notification_avatar)
    private val baseLeftPadding: Int by bindDimen(R.dimen.comments_view_margin_large)
    private val indentationPadding: Int by bindDimen(R.dimen.comments_view_margin_indent)

    /**
     * Called after the toggles and the label have already been updated; action is one of "upvote",
     * "cancel_upvote", "downvote" or "cancel_downvote".
     */
    interface VoteListener {
        fun onVote(comment: Commentary, vote: Commentary.CommentVote, action: String)
    }

    init {
        // Tints the removal spinner with the brand red color.
        commentRemovingProgressView.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(context, R.color.brand_red))
        // Shared by the name and the avatar; reads comment at tap time and does nothing when the
        // author has no section link.
        val authorSectionLinkClickListener = View.OnClickListener {
            val sectionLink = comment.findAuthorSectionLink()
            if (sectionLink != null) {
                SectionNavigator.fromFeedLink(sectionLink).launch(context, "social_card")
            }
        }

        usernameTextView.setOnClickListener(authorSectionLinkClickListener)
        avatarImageView.setOnClickListener(authorSectionLinkClickListener)
        // Unchecks the opposite toggle first so both are never checked. It then flips its own
        // state by hand: tapping an already checked upvote gives isChecked false, the vote becomes
        // NONE, and the action is "cancel_upvote".
        upvoteToggle.setOnClickListener {
            downvoteToggle.setChecked(false)
            val isChecked = !upvoteToggle.isChecked()
            upvoteToggle.setChecked(isChecked)
            val vote = if (isChecked) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
            commentActionsTextView.setText(buildVoteLabel(vote))
            onVoteListener.onVote(comment, vote, (if (isChecked) "upvote" else "cancel_upvote"))
        }
        // Mirrors the upvote handler with DOWN, "downvote" and "cancel_downvote".
        downvoteToggle.setOnClickListener {
            upvoteToggle.setChecked(false)
            val isChecked = !downvoteToggle.isChecked()
            downvoteToggle.setChecked(isChecked)
            val vote = if (isChecked) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
            commentActionsTextView.setText(buildVoteLabel(vote))
            onVoteListener.onVote(comment, vote, if (isChecked) "downvote" else "cancel_downvote")
        }
    }

    /**
     * Set by bind; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var comment: Commentary
    /**
     * Null for top-level comments; only the reply link uses it, at depth 1.
     */
    private var parentComment: Commentary? = null
    var depth: Int = 0
        private set
    private lateinit var replyItem: FeedItem
    /**
     * Invoked by the more link; if it is null, tapping more does nothing.
     */
    var onExpand: (() -> Unit)? = null

    /**
     * Holders are reused, so every view state is reset here rather than only the fields that
     * changed.
     */
    fun bind(comment: Commentary, replyItem: FeedItem, depth: Int, parentComment: Commentary? = null) {
        this.comment = comment
        this.parentComment = parentComment
        this.depth = depth
        this.replyItem = replyItem

        // A recycled holder may still be showing the removing spinner from an earlier comment.
        setRemoving(false)

        usernameTextView.setText(comment.authorDisplayName)
        // Only the start padding changes. Depth 2 gives baseLeftPadding + 2 * indentationPadding.
        itemView.setPaddingRelative(computeIndent(depth), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)

        val placeholderDrawable = SectionTitles.createDefaultAvatar(context, comment.authorDisplayName, avatarSize)
        // Clears the previous avatar so a recycled row doesn't show the old image while the new
        // one loads.
        avatarImageView.setImageDrawable(null)
        val displayUrl = comment.authorImage?.getImage()
        // A null or blank image URL skips loading and shows the generated placeholder directly.
        if (!displayUrl.isNullOrBlank()) {
            ImageLoader.with(context).circleCrop().load(displayUrl).placeholder(placeholderDrawable).into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }

        commentBodyTextView.setText(FLTextUtil.buildTextWithSectionLinks(comment.text, comment.sectionLinks, null, null, "sectionLink", Color.BLACK, null))

        // Long press is enabled only when the comment can be deleted or flagged.
        itemView.isLongClickable = comment.canDelete || SocialActions.isFlaggableComment(comment)

        // dateCreated is multiplied by 1000, treating it as seconds and passing milliseconds.
        val relativeDate = DateUtil.formatRelativeDate(context, comment.dateCreated * 1000, true)
        timestampTextView.setText(relativeDate)

        val serviceId = comment.service
        // A null service or "flipboard" hides the icon, and only other services look up an account
        // icon; an account without one hides it too.
        var showServiceIcon = serviceId != null && serviceId != "flipboard"
        if (showServiceIcon) {
            // The icon comes from the current user's account for that service.
            val account = FlipboardManager.instance.user.getAccount(comment.service)
            val iconUrl = account?.icon
            if (iconUrl != null) {
                ImageLoader.with(context).load(iconUrl).into(serviceIconView)
            } else {
                showServiceIcon = false
            }
        }
        serviceIconView.setVisibility(if (showServiceIcon) View.VISIBLE else View.GONE)

        // applyVoteState below replaces this text with the same links plus any vote label.
        val commentActionsCharSequence = buildCommentText()
        commentActionsTextView.setText(commentActionsCharSequence)
        FLTextUtil.makeLinksClickable(commentActionsTextView)

        // Hidden comments dim the avatar, name, timestamp and body to 40% opacity.
        applyHiddenAlpha(comment.hidden)
        applyVoteState(comment.commentVoteState)

        // Responses show a header, lose both vote toggles and, in buildCommentText, the reply
        // link.
        commentResponseHeader.setVisibility(if (comment.isResponse) View.VISIBLE else View.GONE)
        upvoteToggle.setVisibility(if (comment.isResponse) View.GONE else View.VISIBLE)
        downvoteToggle.setVisibility(if (comment.isResponse) View.GONE else View.VISIBLE)
    }

    /**
     * Syncs both toggles to the stored vote; NONE unchecks both.
     */
    private fun applyVoteState(vote: Commentary.CommentVote) {
        upvoteToggle.setChecked(vote == Commentary.CommentVote.UP)
        downvoteToggle.setChecked(vote == Commentary.CommentVote.DOWN)
        commentActionsTextView.setText(buildVoteLabel(vote))
    }

    /**
     * Builds a fresh label each call instead of appending to the displayed one. For UP on a
     * non-response the result is reply, separator, more, separator, then the upvoted label in
     * bold. A response's label starts at more.
     */
    private fun buildVoteLabel(vote: Commentary.CommentVote): SpannableStringBuilder {
        val commentActionsCharSequence = buildCommentText()
        if (vote != Commentary.CommentVote.NONE) {
            commentActionsCharSequence.append(separator)
            FLTextUtil.appendWithTypeface(commentActionsCharSequence, if (vote == Commentary.CommentVote.UP) upvotedLabel else downvotedLabel, FlipboardManager.instance.getTypeface("bold"))
        }
        return commentActionsCharSequence
    }

    /**
     * While removing, name and avatar taps are disabled so they can't open the author's section.
     */
    fun setRemoving(removing: Boolean) {
        avatarImageView.setClickable(!removing)
        usernameTextView.setClickable(!removing)

        commentRemovingStatusView.setVisibility(if (removing) View.VISIBLE else View.GONE)
        commentActionsView.setVisibility(if (removing) View.GONE else View.VISIBLE)
    }

    /**
     * Every argument maps to only two opacities: 0.4 when hidden and 1 otherwise.
     */
    private fun applyHiddenAlpha(hidden: Boolean) {
        avatarImageView.setAlpha(if (hidden) 0.4f else 1f)
        timestampTextView.setAlpha(if (hidden) 0.4f else 1f)
        usernameTextView.setAlpha(if (hidden) 0.4f else 1f)
        commentBodyTextView.setAlpha(if (hidden) 0.4f else 1f)
    }

    /**
     * @return the amount of padding that should be applied as padding to the item view
     */
    private fun computeIndent(position: Int): Int {
        // bind passes depth here, so depth 0 yields baseLeftPadding alone.
        return baseLeftPadding + position * indentationPadding
    }

    /**
     * Get the [CharSequence] that should be displayed under the comment text.
     * Includes a "reply" link only visible for non-response comments.
     * Includes a "more" link.
     *
     * @return the comment text
     */
    private fun buildCommentText(): SpannableStringBuilder {
        // The spans are created anew on each call, and each one reads the holder's current fields
        // when tapped.
        val builder = SpannableStringBuilder()

        // Only non-response comments get a reply link.
        if (!comment.isResponse) {
            val replyLink = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Any draft text is cleared before a new reply target is set.
                    commentaryHandler.getEditText()?.clear()

                    // a reply to a nested comment mentions its author and answers the parent comment
                    if (depth == 1 && parentComment != null) {
                        val text = commentaryHandler.getEditText()
                        if (text != null) {
                            // The mention uses the author's section-link userID, which is null
                            // when the author has no link.
                            val sectionLink = comment.findAuthorSectionLink()
                            text.insertMention(sectionLink?.userID, comment.authorDisplayName)
                        }
                        commentaryHandler.replyToResponse(replyItem, parentComment!!)
                    } else {
                        // Top-level comments, and depth-1 comments without a parent, are answered
                        // directly.
                        commentaryHandler.replyToResponse(replyItem, comment)
                    }
                    // Focus and the keyboard are requested only after the reply target is set.
                    commentaryHandler.getEditText()?.let {
                        it.requestFocus()
                        ViewTextUtils.showSoftKeyboard(context, it, 1)
                    }
                }

                // The underline is removed and the link is drawn in medium gray; the more link
                // uses the same style.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.setUnderlineText(false)
                    ds.setColor(PrefReader.getColor(context, R.color.gray_medium))
                }
            }

            // The separator follows reply so the more link is set apart from it.
            FLTextUtil.appendClickable(builder, replyString, replyLink)
            builder.append(separator)
        }

        val moreLink = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Expansion is left entirely to whoever set onExpand.
                onExpand?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.setUnderlineText(false)
                ds.setColor(PrefReader.getColor(context, R.color.gray_medium))
            }
        }

        // The more link is always last, so buildVoteLabel's separator and label follow it.
        FLTextUtil.appendClickable(builder, moreString, moreLink)

        return builder
    }
}
