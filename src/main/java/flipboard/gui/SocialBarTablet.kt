package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialActions
import flipboard.util.findActivity

/**
 * The item actions of a tablet's item page, in place of the phone's toolbar: like, comments, flip
 * (the share sheet) and, for items opened from another section, a button back to that section.
 */
class SocialBarTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val like = Button(context)
    private val comments = Button(context)
    private val flip = Button(context)
    private val origin = Button(context)

    init {
        orientation = HORIZONTAL
        comments.setText(R.string.detail_menu_comments)
        flip.setText(R.string.flip_label_flip)
        // Hidden until setOriginSection is called.
        origin.visibility = View.GONE
        listOf(like, comments, flip, origin).forEach { addView(it) }
    }

    /**
     * Looked up on each click; when the context is not a FlipboardActivity, the clicks do nothing.
     */
    private val activity: FlipboardActivity?
        get() = context.findActivity() as? FlipboardActivity

    /** Binds the actions to [item] of [section]; flipping is offered only when [social]. */
    fun setItem(item: FeedItem, section: Section, social: Boolean) {
        // Run again after the toggle, so the label follows item.isLiked.
        val showLike = { like.setText(if (item.isLiked) R.string.detail_menu_unlike else R.string.detail_menu_like) }
        showLike()
        like.setOnClickListener { activity?.let { SocialActions.toggleItemLike(it, section, item, item, "detail"); showLike() } }
        // Hidden for items that can't be replied to.
        comments.visibility = if (item.canReply) View.VISIBLE else View.GONE
        comments.setOnClickListener { activity?.let { SocialActions.openComments(item, section, it, "detail", false) } }
        flip.visibility = if (social) View.VISIBLE else View.GONE
        flip.setOnClickListener { activity?.let { SocialActions.shareFromView(it, this, section, item, "detail", null) } }
    }

    /** Shows a button titled [buttonTitle] (or the section's title) that opens [section]. */
    fun setOriginSection(section: Section, navFrom: String?, buttonTitle: String?) {
        // Button title falls back to the section title, then a generic label.
        origin.text = buttonTitle ?: section.title ?: context.getString(R.string.detail_menu_open_origin)
        origin.visibility = View.VISIBLE
        origin.setOnClickListener {
            // navFrom defaults to "detail".
            context.startActivity(SectionActivity.createIntent(context, section.remoteId, navFrom ?: "detail", null, null, 0, false))
        }
    }
}
