package flipboard.gui.followers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.util.ImageLoader

/**
 * Rows of a followers list: one per follower, then either a loading row while more pages may come
 * (binding it asks once for the next page through the retry action) or, on the last page, the row of
 * the link whose subhead is "magazineFollowerCount", which tells how many more people follow the
 * user's magazines.
 */
class FollowersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Grows page by page and is never cleared.
     */
    private val items = ArrayList<FeedSectionLink>()
    private var hasMore = false
    private var isSelf = false
    private var feedKey: String? = null
    private var followerCount = 0
    private var sectionListener: ((FeedSectionLink) -> Unit)? = null
    private var retryAction: (() -> Unit)? = null
    /** Set once the loading row asked for the next page, so rebinding it asks only once. */
    private var pageRequested = false

    /** True while no follower has been shown. */
    val isEmpty: Boolean
        get() = items.isEmpty()

    fun setSelf(isSelf: Boolean) {
        this.isSelf = isSelf
        // Every setter redraws the whole list.
        notifyDataSetChanged()
    }

    fun setFeedKey(feedKey: String?) {
        this.feedKey = feedKey
        notifyDataSetChanged()
    }

    fun setSectionListener(listener: (FeedSectionLink) -> Unit) {
        sectionListener = listener
    }

    fun setRetryAction(action: () -> Unit) {
        retryAction = action
    }

    fun setFollowerCount(count: Int) {
        followerCount = count
        notifyDataSetChanged()
    }

    /**
     * Appends a page of [items]; [hasMore] keeps the loading row that fetches the next page.
     */
    fun setItems(items: List<FeedSectionLink>, hasMore: Boolean) {
        // Appends, never replaces: a page passed twice shows its followers twice.
        this.items.addAll(items)
        this.hasMore = hasMore
        // Lets the next loading row ask for the following page.
        pageRequested = false
        notifyDataSetChanged()
    }

    /**
     * Example: 20 followers with more to come make 21 rows, and row 20 is the loading row. The
     * count row is one of the items, not an extra row.
     */
    override fun getItemCount() = items.size + if (hasMore) 1 else 0

    override fun getItemViewType(position: Int): Int {
        return when {
            position >= items.size -> TYPE_LOADING
            // The count row is recognised only by this subhead, and it is bound from
            // followerCount, not from the link.
            items[position].subhead == "magazineFollowerCount" -> TYPE_COUNT
            else -> TYPE_FOLLOWER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_LOADING -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.followers_list_loading_row, parent, false)) {}
            TYPE_COUNT -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.followers_list_count_row, parent, false)) {}
            else -> FollowerHolder(inflater.inflate(R.layout.followers_list_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Rebinding (scrolling, notifyDataSetChanged) would otherwise ask again. If a request
            // fails, nothing is asked until setItems runs.
            TYPE_LOADING -> if (!pageRequested) {
                pageRequested = true
                retryAction?.invoke()
            }
            TYPE_COUNT -> {
                val res = holder.itemView.resources
                // For someone else's list the feed key names the owner, or is empty when unset.
                val owner = if (isSelf) res.getString(R.string.followers_list_your_magazines) else feedKey.orEmpty()
                (holder.itemView as TextView).text = res.getString(R.string.followers_list_magazine_follower_count_format, followerCount, owner)
            }
            else -> (holder as FollowerHolder).bind(items[position])
        }
    }

    private inner class FollowerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ImageView = itemView.findViewById(R.id.followers_list_row_avatar)
        private val nameView: TextView = itemView.findViewById(R.id.followers_list_row_name)
        private val descriptionView: TextView = itemView.findViewById(R.id.followers_list_row_description)

        fun bind(link: FeedSectionLink) {
            nameView.text = link.title
            descriptionView.text = link.description
            descriptionView.visibility = if (link.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Holders are recycled, so the default avatar is set first. A follower without an
            // image would otherwise keep the previous one's picture.
            avatarView.setImageResource(R.drawable.avatar_default)
            if (link.image != null) {
                ImageLoader.with(itemView.context).placeholder(R.drawable.avatar_default).load(link.image).into(avatarView)
            }
            // The listener is read at click time, so one set after binding is still used.
            itemView.setOnClickListener { sectionListener?.invoke(link) }
        }
    }

    companion object {
        private const val TYPE_FOLLOWER = 0
        private const val TYPE_LOADING = 1
        private const val TYPE_COUNT = 2
    }
}
