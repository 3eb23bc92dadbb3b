package flipboard.gui.notifications

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.rx.ApiSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.SectionFeedResponse
import flipboard.util.bindToView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The user's notifications, newest first, from the notifications section of the server. Those that
 * came since the list was last shown are marked; showing them clears the unread count. Pulling
 * down reloads the list; a tap opens what the notification is about. [inDialog] adds a title, for
 * when the list is shown in a dialog of its own; [onLoadingChanged] hears when a load starts and
 * ends.
 */
class NotificationsPresenter(
    private val activity: FlipboardActivity,
    private val model: NotificationsViewModel,
    inDialog: Boolean,
    private val onLoadingChanged: ((Boolean) -> Unit)? = null
) {
    /**
     * Keeps, across rotation, how many notifications the user has seen in the list.
     */
    interface NotificationsViewModel {
        fun getSectionCount(): Int
        fun setSectionCount(count: Int)
    }

    private val view: View = LayoutInflater.from(activity).inflate(R.layout.notifications_presenter, null)
    private val refreshLayout: SwipeRefreshLayout = view.findViewById(R.id.notifications_presenter_refresh)
    private val listView: RecyclerView = view.findViewById(R.id.notifications_presenter_list)
    private val emptyView: View = view.findViewById(R.id.notifications_presenter_empty)
    private val items = ArrayList<FeedItem>()
    private var newCount = 0
    private var nextPageKey: String? = null

    init {
        view.findViewById<View>(R.id.notifications_presenter_title).visibility = if (inDialog) View.VISIBLE else View.GONE
        listView.layoutManager = LinearLayoutManager(activity)
        listView.adapter = NotificationsListAdapter()
        refreshLayout.setColorSchemeResources(R.color.brand_red)
        refreshLayout.setOnRefreshListener { load(null) }
    }

    fun getView(): View = view

    /**
     * Loads a page of notifications: the first page when [pageKey] is null (replacing the list),
     * else the page it names (added to the end).
     */
    fun load(pageKey: String?) {
        val user = FlipboardManager.instance.user
        refreshLayout.isRefreshing = true
        onLoadingChanged?.invoke(true)
        FlipboardManager.instance.flapClient.network.getSectionFeed(user.notificationsSection.remoteId, pageKey, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { showPage(it, pageKey == null) }
            .doFinally {
                refreshLayout.isRefreshing = false
                onLoadingChanged?.invoke(false)
            }
            .bindToView(view)
            .subscribe(object : ApiSubscriber<SectionFeedResponse>() {
                override fun onError(e: Throwable) {
                    super.onError(e)
                    emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            })
    }

    private fun showPage(page: SectionFeedResponse, replace: Boolean) {
        val pageItems = page.items.orEmpty()
        if (replace) {
            items.clear()
            // Everything above the count seen last time is new.
            newCount = (pageItems.size - model.getSectionCount()).coerceAtLeast(0)
            model.setSectionCount(pageItems.size)
            FlipboardManager.instance.user.markNotificationsRead()
        }
        items.addAll(pageItems)
        nextPageKey = page.pageKey
        listView.adapter?.notifyDataSetChanged()
        emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }


    private fun open(item: FeedItem) {
        val link = item.detailSectionLink ?: item.authorSectionLink
        if (link != null) {
            SectionNavigator.fromFeedLink(link).launch(activity, "notifications")
        }
    }

    private inner class NotificationsListAdapter : RecyclerView.Adapter<NotificationHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationHolder {
            return NotificationHolder(LayoutInflater.from(parent.context).inflate(R.layout.notifications_presenter_row, parent, false))
        }

        override fun onBindViewHolder(holder: NotificationHolder, position: Int) {
            holder.bind(items[position], position < newCount)
            // Reaching the last row asks for the next page, once per page.
            if (position == items.size - 1) {
                nextPageKey?.let {
                    nextPageKey = null
                    load(it)
                }
            }
        }

        override fun getItemCount() = items.size
    }

    private inner class NotificationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val textView: TextView = itemView.findViewById(R.id.notifications_presenter_row_text)

        fun bind(item: FeedItem, isNew: Boolean) {
            textView.text = item.captionText ?: item.title
            textView.setTypeface(null, if (isNew) Typeface.BOLD else Typeface.NORMAL)
            itemView.setOnClickListener { open(item) }
        }
    }
}
