/*
 * Drives the like, flip and overflow buttons and the timestamp of a feed item's action bar, and
 * passes clicks to the shared ItemActionHandler. The constructor colors the icons and wires the
 * listeners once, and bind then points the holder at a new FeedItem, possibly many times on the
 * same views. A commentary observer keeps the like icon current. It is registered on the item's
 * like item only while the view is attached, and both the attach listener and bind move it so that
 * it follows the currently bound item.
 */
package app.feed.item

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import flipboard.app.R
import flipboard.common.ColorUtils
import app.util.getThemeColor
import app.util.getColorCompat
import flipboard.toolkit.getDrawableCompat
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.util.TextUtil

class ActionBarViewHolder(
        private val itemView: View,
        actionHandler: SectionContainer.ItemActionHandler,
        useWhiteColor: Boolean) {

    private val likeButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_like)
    private val flipButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_flip)
    private val overflowButton: ImageView = itemView.findViewById(R.id.package_item_action_bar_overflow)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_action_bar_timestamp)
    private val whiteColor: Int = itemView.context.getColorCompat(R.color.white)
    /**
     * Shared by the flip and overflow tints and the unliked like icon. It is white when
     * useWhiteColor is set, and otherwise the theme's buttonDefault attribute.
     */
    private val iconColor: Int = if (useWhiteColor) whiteColor else itemView.context.getThemeColor(R.attr.buttonDefault)
    /**
     * Set only by bind, so bind must run before any button click reaches the listeners below.
     */
    private lateinit var feedItem: FeedItem
    /**
     * Null when the bound item has no like target. The like button is then gone and its click
     * listener does nothing.
     */
    private var flipboardLikeItem: FeedItem? = null
    private val commentaryObserver: FeedItem.CommentaryChangedObserver

    init {
        ImageViewCompat.setImageTintList(flipButton, ColorStateList.valueOf(iconColor))
        ImageViewCompat.setImageTintList(overflowButton, ColorStateList.valueOf(iconColor))
        timestampView.setTextColor(if (useWhiteColor) whiteColor else itemView.context.getThemeColor(R.attr.textTertiary))

        commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                updateLikeButton(item.isLiked)
            }
        }
        // Only observe the like item while the view is attached
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Observes whichever like item the last bind stored; bind moves the observer when
                // it swaps the item while attached.
                flipboardLikeItem?.addObserver(commentaryObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                flipboardLikeItem?.removeObserver(commentaryObserver)
            }
        })
        likeButton.setOnClickListener {
            val likeItem = flipboardLikeItem
            if (likeItem != null) {
                actionHandler.onLikeClick(feedItem, likeItem)
            }
        }
        flipButton.setOnClickListener { actionHandler.onFlipClick(feedItem, itemView) }
        overflowButton.setOnClickListener { button -> actionHandler.onOverflowClick(feedItem, button, itemView, false, false) }
    }

    private fun updateLikeButton(isLiked: Boolean) {
        val drawable: Drawable
        if (isLiked) {
            drawable = likeButton.context.getDrawableCompat(R.drawable.ic_like_filled)
        } else {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other uses of the same icon. The filled icon keeps its own colors.
            drawable = likeButton.context.getDrawableCompat(R.drawable.ic_like).mutate()
            drawable.setColorFilter(ColorUtils.colorFilter(iconColor))
        }
        likeButton.setImageDrawable(drawable)
    }

    fun bind(packageItem: ValidItemPackageItem<out ValidItem<FeedItem>>) {
        feedItem = packageItem.item.legacyItem
        val itemForFlipboardLike = feedItem.itemForFlipboardLike
        // While the view is detached no observer is registered, so storing the item is enough and
        // the attach listener registers it later. While attached, the observer must move from the
        // old like item to the new one.
        if (itemView.isAttachedToWindow) {
            flipboardLikeItem?.removeObserver(commentaryObserver)
            itemForFlipboardLike?.addObserver(commentaryObserver)
        }
        flipboardLikeItem = itemForFlipboardLike
        if (itemForFlipboardLike != null) {
            likeButton.visibility = View.VISIBLE
            updateLikeButton(itemForFlipboardLike.isLiked)
        } else {
            likeButton.visibility = View.GONE
        }
        flipButton.visibility = if (feedItem.canShareUrl()) View.VISIBLE else View.GONE
        // A null dateCreated sets the text to null, which clears a timestamp left from a previous
        // bind.
        timestampView.text = packageItem.item.dateCreated?.let { TextUtil.formatTimestamp(it, itemView.context, false) }
    }
}
