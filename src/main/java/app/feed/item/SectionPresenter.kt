package app.feed.item

import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.SectionPage
import flipboard.gui.section.Group
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.SectionAdapter
import flipboard.gui.section.SectionItemOpener
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.util.UiHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * A section shown as a scrolling list of its items, the new layout: pull down to refresh, more
 * items load when the end comes near, and a tap opens an item through [SectionItemOpener].
 *
 * The [model] outlives the page, so a page built again finds its section's usage, subtitle and
 * hint state there. A page that is the whole view ([isRootView], as in the home carousel) shows
 * the section's subtitle above its items; [pageName] is where its items are reported opened from.
 */
class SectionPresenter(
        private val activity: FlipboardActivity,
        private val model: SectionModel,
        private val section: Section,
        private val pageName: String,
        private val isRootView: Boolean = false
) : SectionPage {

    /**
     * What the pages of a screen keep per section: the usage of the visit ([sectionViews]), the
     * subtitle last shown ([sectionSubtitles]) and whether the list hint was shown
     * ([sectionFlags]).
     */
    interface SectionModel {
        val pageName: String?
        val sectionViews: MutableMap<Section, SectionEvents>
        val sectionSubtitles: MutableMap<Section, String?>
        val sectionFlags: MutableMap<Section, Boolean>
    }

    private val navFrom: String = model.pageName ?: pageName
    private val refreshLayout = SwipeRefreshLayout(activity)
    private val recyclerView = RecyclerView(activity)
    private val layoutManager = LinearLayoutManager(activity)
    private val subtitleView = TextView(activity)
    private val adapter = ItemsAdapter()
    private val usage: SectionEvents = model.sectionViews.getOrPut(section) { SectionEvents(null, null) }
    private var itemEvents: Disposable? = null
    private var active = false
    private var educationPending = false

    val rootView: View

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // More items are asked for when the last five are in view.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 5
                        && section.canFetchMore() && !section.isLoading) {
                    SectionLoader.loadMore(section)
                }
            }
        })
        refreshLayout.setColorSchemeResources(R.color.brand_red)
        refreshLayout.setOnRefreshListener { SectionLoader.refreshSection(section, false) }
        refreshLayout.addView(recyclerView)
        rootView = if (isRootView) {
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val padding = resources.getDimensionPixelSize(R.dimen.section_list_padding)
                subtitleView.setPadding(padding, padding, padding, 0)
                addView(subtitleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(refreshLayout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        } else {
            refreshLayout
        }
        showSubtitle(model.sectionSubtitles[section])
    }

    override val groups: List<Group>?
        get() = adapter.items.takeIf { it.isNotEmpty() }?.let { listOf(Group(it)) }

    /** The items in view. */
    override val feedItems: List<FeedItem>?
        get() {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            if (first < 0 || last < first) {
                return null
            }
            return adapter.items.subList(first, minOf(last + 1, adapter.items.size))
        }

    /**
     * Shows the section's items, follows their loading from now on, and takes back the scroll
     * position of a saved [state].
     */
    fun bindView(state: Bundle?) {
        itemEvents?.dispose()
        itemEvents = section.itemEventBus.events()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    when (event) {
                        is Section.Event.Started -> if (!event.isLoadMore) refreshLayout.isRefreshing = true
                        is Section.Event.ItemAdded -> if (!section.isLoading) showItems()
                        is Section.Event.Finished -> {
                            refreshLayout.isRefreshing = false
                            updateSubtitle()
                            showItems()
                        }
                        is Section.Event.Failed, is Section.Event.Cancelled -> refreshLayout.isRefreshing = false
                        is Section.Event.Skipped, is Section.Event.Pending -> if (!event.isLoadMore) refreshLayout.isRefreshing = false
                    }
                }
        showItems()
        state?.getParcelable<android.os.Parcelable>(KEY_LIST_STATE)?.let { layoutManager.onRestoreInstanceState(it) }
        if (section.items.isNullOrEmpty() && !section.isLoading) {
            SectionLoader.refreshSection(section, false)
        }
    }

    override fun setActive(active: Boolean, isSystemHidden: Boolean) {
        if (this.active == active) {
            return
        }
        this.active = active
        if (active) {
            usage.onResume()
            if (!isSystemHidden) {
                usage.loadSection(section, navFrom)
            }
            if (model.sectionFlags[section] != true) {
                educationPending = true
                showPendingEducation()
            }
        } else {
            usage.onPause()
            if (!isSystemHidden) {
                usage.unloadSection(section, navFrom)
            }
        }
    }

    /**
     * Shows the hint on pulling to refresh the first time the reader sees this section, once the
     * screen is in front; a hint due while the app was in the background waits for this call.
     */
    fun showPendingEducation() {
        if (educationPending && active && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            educationPending = false
            model.sectionFlags[section] = true
            UiHelper.showSnackbar(rootView, activity, R.string.section_pull_to_refresh_hint, -1)
        }
    }

    override fun isAtTop(): Boolean = !recyclerView.canScrollVertically(-1)

    override fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    override fun saveState(): Bundle? {
        val state = Bundle()
        state.putParcelable(KEY_LIST_STATE, layoutManager.onSaveInstanceState())
        return state
    }

    override fun onDestroy() {
        itemEvents?.dispose()
        itemEvents = null
        if (active) {
            setActive(false, false)
        }
    }

    private fun showItems() {
        adapter.setItems(section.items.orEmpty().filter { !it.isSectionCover })
    }

    private fun updateSubtitle() {
        val subtitle = DateUtils.getRelativeTimeSpanString(section.lastUpdated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        model.sectionSubtitles[section] = subtitle
        showSubtitle(subtitle)
    }

    private fun showSubtitle(subtitle: String?) {
        subtitleView.text = subtitle
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun openItem(item: FeedItem, position: Int, view: View) {
        val validItem = item.toValidItem() ?: return
        usage.clickCount++
        SectionItemOpener.openFeedItem(validItem, section, position, activity, false, view, navFrom)
    }

    private inner class ItemsAdapter : RecyclerView.Adapter<ItemHolder>() {
        var items: List<FeedItem> = emptyList()
            private set

        fun setItems(items: List<FeedItem>) {
            this.items = items
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.section_page_item, parent, false)
            view.layoutParams.height = parent.resources.getDimensionPixelSize(R.dimen.section_list_item_height)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    private inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: FeedItem) {
            SectionAdapter.bindItemView(itemView, item)
            itemView.setOnClickListener { openItem(item, bindingAdapterPosition, it) }
        }
    }

    private companion object {
        const val KEY_LIST_STATE = "list_state"
    }
}
