/*
 * Feeds a ListView with notification rows of five kinds (headers, a loading row, a shared-with-you
 * row, a network error row and notification rows) and binds each kind to its own recycled layout.
 * A row's type comes from its NotificationItem, so recycled views always match the layout being
 * bound, and the notification rows keep their child views in a NotificationViewHolder stored in
 * the row's tag. Each notification row gets its badge, buttons and image from the feed item's
 * notificationType string matched against NotificationType. Its unread dot compares the item's
 * dateCreated with a timestamp kept in global preferences, which only markNewestRead moves, and
 * only forward.
 */
package flipboard.gui.notifications

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import flipboard.app.R

import flipboard.toolbox.PrefReader
import flipboard.extensions.PreferenceDelegates

import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionLoader
import flipboard.service.GlobalPrefs
import flipboard.util.DateUtil
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader
import flipboard.util.IntentUtil

import java.util.ArrayList

class NotificationsAdapter(
        val context: Context) : BaseAdapter() {
    private val items: ArrayList<NotificationItem> = ArrayList()

    /**
     * Kept in global shared preferences through the delegate rather than in memory, so the read
     * mark is shared by every adapter instance. It holds values in the same units as
     * FeedItem.dateCreated, since getView and markNewestRead compare it directly with that field.
     */
    private var newestReadNotificationTimestamp: Long by PreferenceDelegates.longPreference(GlobalPrefs.getGlobalSharedPrefs())

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(i: Int): NotificationItem {
        return items[i]
    }

    /**
     * The position is the id, so ids are not stable across replaceItems calls.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getViewTypeCount(): Int {
        // ListView requires every value returned by getItemViewType to lie in 0 until this count,
        // so the NotificationItem type constants must fit in 0..4.
        return 5
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item.type
    }

    /**
     * ListView does not deliver clicks for disabled rows, so headers, loading and error rows never
     * reach the controller's onItemClick.
     */
    override fun isEnabled(position: Int): Boolean {
        val type = getItemViewType(position)
        // notification rows and the "shared with you" row
        return type == NotificationItem.TYPE_NOTIFICATION || type == NotificationItem.TYPE_SHARED_WITH_YOU
    }

    /**
     * A non-null view has the same view type as this position, because ListView recycles by
     * getItemViewType, so its tag can be cast to the holder for that type.
     */
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View? {
        var rowView = view
        val item = getItem(position)

        when (item.type) {
            // header row
            NotificationItem.TYPE_HEADER -> {
                val holder: HeaderViewHolder
                if (view != null) {
                    holder = view.tag as HeaderViewHolder
                } else {
                    val headerView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_header, viewGroup, false) as FLTextView
                    holder = HeaderViewHolder(headerView)
                    headerView.tag = holder
                    rowView = headerView
                }
                holder.titleView.text = item.title
            }
            // loading row
            NotificationItem.TYPE_LOADING -> {
                // Binding the loading row is what asks for the next page, so scrolling it into
                // view pages the list. The load is requested each time the row is bound while
                // canFetchMore is true.
                val section = FlipboardManager.instance.user.notificationsSection
                if (section.canFetchMore()) SectionLoader.load(section)
                if (view == null) {
                    rowView = LayoutInflater.from(context)
                            .inflate(R.layout.content_drawer_row_loading, viewGroup, false)
                }
            }
            // "shared with you" row
            NotificationItem.TYPE_SHARED_WITH_YOU -> if (view == null) {
                rowView = LayoutInflater.from(context)
                        .inflate(R.layout.notifications_shared_with_you_row, viewGroup, false)
            }
            // network error row
            NotificationItem.TYPE_NETWORK_ERROR -> if (view == null) {
                rowView = LayoutInflater.from(context)
                        .inflate(R.layout.notifications_network_error, viewGroup, false)
            }
            // notification row
            else -> {
                val feedItem = item.feedItem
                val holder: NotificationViewHolder
                if (view != null) {
                    holder = view.tag as NotificationViewHolder
                    // Drops the image of the previous item shown in this recycled row before a new
                    // one is loaded or the view is hidden.
                    holder.itemImage.clear()
                } else {
                    rowView = LayoutInflater.from(context).inflate(R.layout.content_drawer_row_notification, viewGroup, false)
                    holder = NotificationViewHolder(rowView!!)
                    rowView!!.tag = holder
                }

                val type = feedItem.notificationType

                // Every branch below sets the visibility of all four views (image, badge, reply,
                // follow), because a recycled holder still carries the previous row's state. For
                // example, a followYou row reused for a like row must get its follow button hidden
                // again.
                if (type == NotificationType.TYPE_COMMENT.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.COMMENT)
                    holder.followButton.visibility = View.GONE
                    val referredByItems = feedItem.referredByItems
                    // The reply button is shown only when there is a referred-by item for
                    // ReferredByClickListener to open at index 0.
                    if (referredByItems != null && referredByItems.isNotEmpty()) {
                        holder.replyButton.visibility = View.VISIBLE
                        holder.replyButton.setOnClickListener(ReferredByClickListener(referredByItems, this, feedItem))
                    } else {
                        holder.replyButton.visibility = View.GONE
                    }
                } else if (type == NotificationType.TYPE_FOLLOW_YOU.typeName) {
                    holder.itemImage.visibility = View.GONE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    val sectionLinks = feedItem.sectionLinks
                    if (sectionLinks != null && sectionLinks.isNotEmpty()) {
                        holder.followButton.visibility = View.VISIBLE
                        // Only the first section link is used; the follow button tracks the user's
                        // section for that link.
                        val linkedSection = FlipboardManager.instance.user.getSectionByLink(sectionLinks[0])
                        holder.followButton.setSection(linkedSection)
                    } else {
                        holder.followButton.visibility = View.GONE
                    }
                } else if (type == NotificationType.TYPE_ADD.typeName || type == NotificationType.TYPE_RETWEET.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.ADD)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else if (type == NotificationType.TYPE_LIKE.typeName) {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.VISIBLE
                    holder.attributionBadge.setAttribution(AttributionBadgeView.Attribution.LIKE)
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                } else {
                    holder.itemImage.visibility = View.VISIBLE
                    holder.attributionBadge.visibility = View.GONE
                    holder.replyButton.visibility = View.GONE
                    holder.followButton.visibility = View.GONE
                }

                val referredByItems = feedItem.referredByItems
                var notificationImageUrl: String? = null
                // The first referred-by item's image takes priority over the item's own content
                // image, which is requested at the square notification icon size.
                if (referredByItems != null && referredByItems.isNotEmpty()) {
                    notificationImageUrl = referredByItems[0].imageUrl
                }

                val iconSize = context.resources.getDimensionPixelSize(R.dimen.row_icon_size_notification)

                var imageUrl = if (notificationImageUrl != null) notificationImageUrl else feedItem.contentImage?.getBestFitUrl(iconSize, iconSize)

                // Rows hidden by the type branches stay hidden even when a URL exists. Visible
                // rows with no URL are hidden too: a like row with no referred-by items and no
                // content image gets imageUrl null and ends up GONE.
                if (holder.itemImage.visibility == View.VISIBLE && imageUrl != null) {
                    ImageLoader.with(context)
                            .load(imageUrl)
                            .into(holder.itemImage)
                } else {
                    holder.itemImage.visibility = View.GONE
                }

                var loader = ImageLoader.with(context)
                loader.circleCrop()
                loader.placeholder(R.drawable.avatar_default)
                loader.load(feedItem.authorImage).into(holder.avatarView)

                // The author's display name inside the text is set in the bold typeface, and a
                // space plus the relative age is appended in light gray. dateCreated is in seconds
                // and is scaled to milliseconds for DateUtil, so 90 becomes 90000.
                val sb = SpannableStringBuilder(if (feedItem.text != null) feedItem.text else "")
                FLTextUtil.applyTypeface(sb, feedItem.authorDisplayName, FlipboardManager.instance.getTypeface("bold"))
                FLTextUtil.appendColorSpan(sb, " " + DateUtil.formatRelativeDate(context, feedItem.dateCreated * 1000, true).toString(), PrefReader.getColor(context, R.color.text_lightgray))

                holder.textView.text = sb

                PrefReader.setTextOrHide(holder.titleView, feedItem.contentTitle)

                val itemDate = feedItem.dateCreated
                // INVISIBLE rather than GONE keeps the dot's space, so text does not shift when a
                // row becomes read. For example, with a stored mark of 100, an item created at 120
                // shows the dot and one created at 100 does not.
                holder.indicatorView.visibility = if (itemDate > newestReadNotificationTimestamp ) View.VISIBLE else View.INVISIBLE
            }
        }
        return rowView
    }

    /**
     * Replaces the whole list rather than merging, then redraws.
     */
    fun replaceItems(items: List<NotificationItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * The mark only moves forward. With 100 stored, a call with 90 changes nothing, while a call
     * with 120 stores 120 and redraws so every row created at or before 120 loses its dot.
     */
    fun markNewestRead(timeCreated: Long) {
        if (timeCreated > newestReadNotificationTimestamp) {
            newestReadNotificationTimestamp = timeCreated
            notifyDataSetChanged()
        }
    }

    /**
     * typeName holds the raw notificationType strings the adapter and controller compare by exact
     * equality.
     */
    enum class NotificationType private constructor(var typeName: String) {
        TYPE_ACCEPTED_YOUR_INVITE("acceptedYourInvite"),
        TYPE_ADD("addedPost"),
        TYPE_COMMENT("comment"),
        TYPE_FOLLOW("follow"),
        TYPE_FOLLOW_YOU("followYou"),
        TYPE_LIKE("like"),
        TYPE_RETWEET("retweet"),
        TYPE_SHARED_WITH("sharedwith"),
    }

    /**
     * Built once per inflated notification row and kept in the row's tag, so findViewById runs
     * only on inflation.
     */
    class NotificationViewHolder(v: View) {
        val avatarView: ImageView = v.findViewById(R.id.row_notification_author_avatar)
        val indicatorView: View = v.findViewById<View>(R.id.row_notification_indicator_view)!!
        val attributionBadge: AttributionBadgeView = v.findViewById(R.id.row_notification_attribution_badge)
        val titleView: TextView = v.findViewById(R.id.row_notification_title_text)
        val textView: TextView = v.findViewById(R.id.row_notification_text)
        val itemImage: FLMediaView = v.findViewById(R.id.row_notification_item_image)
        val replyButton: View = v.findViewById<View>(R.id.row_notification_reply_button)!!
        val followButton: FollowButton = v.findViewById(R.id.row_notification_follow_button)

        init {
            // Set once here, since the follow button is only rebound with setSection on later
            // binds.
            followButton.setFrom("notification_list")
        }
    }

    class HeaderViewHolder(view: View) {
        val titleView: TextView = view.findViewById(R.id.title)

    }

    /**
     * The adapter's context is cast to Activity here, so the adapter must be created with an
     * Activity; the controller passes its FlipboardActivity. index 0 exists because getView
     * attaches this listener only when referredByItems is non-empty.
     */
    private class ReferredByClickListener internal constructor(
            private val referredByItems: List<FeedItem>, private val adapter: NotificationsAdapter,
            private val feedItem: FeedItem) : View.OnClickListener {

        override fun onClick(v: View) {
            val avatarContext = adapter.context
            IntentUtil.openItemDetails(avatarContext as Activity, FlipboardManager.instance.user.notificationsSection, referredByItems[0], "notification_list", true, true, feedItem.authorDisplayName)
        }
    }
}
