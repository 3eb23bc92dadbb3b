package app.feed.item

import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.SectionPage
import flipboard.gui.section.Group
import flipboard.gui.section.SectionEvents
import app.adsession.AdSessionOptions
import app.util.getThemeColor
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.section.SectionItemOpener
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.User
import flipboard.util.UiHelper
import java.util.TreeMap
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

    /**
     * A page name from the model wins over the one passed in.
     */
    private val navFrom: String = model.pageName ?: pageName
    private val refreshLayout = SwipeRefreshLayout(activity)
    private val recyclerView = RecyclerView(activity)
    private val layoutManager = LinearLayoutManager(activity)
    private val subtitleView = TextView(activity)
    /**
     * The container already made this entry, with where the reader came from, so it is reused. An
     * entry made here has no origin.
     */
    private val usage: SectionEvents = model.sectionViews.getOrPut(section) { SectionEvents(null, null) }
    private val floatingViews = FrameLayout(activity)
    private val floatingViewCoordinator = FloatingViewCoordinator(floatingViews)
    /** The ads placed in the list, by row. */
    private val placedAds = TreeMap<Int, AdManager2.AdHolder>()
    /**
     * The lambda hands the ad manager the live map, so it always sees the current placements.
     */
    private val adManager = AdManager(false, -1, AdSessionOptions(), { placedAds })
    /**
     * The adapter is built after this and needs these actions, so it is reached through a lambda
     * at call time.
     */
    private val actions = SectionItemActions(activity, section, navFrom, usage) { adapter }
    private val adapter: PackageFeedAdapter = activity.resources.displayMetrics.let { metrics ->
        PackageFeedAdapter(activity, layoutManager, adManager, section, actions, AdViewController(activity, adManager),
                section.nglFeedConfig, section.isHeaderSection(), metrics.widthPixels, metrics.heightPixels)
    }
    private var itemEvents: Disposable? = null
    private var hiddenEvents: Disposable? = null
    /** How many of the section's items the list shows. */
    private var shownItemCount = 0
    private var active = false
    private var educationPending = false

    val rootView: View

    init {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(adapter.decoration)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                // Rows cannot be added while the list lays itself out, so the ad waits for that to end.
                view.post { placeAds() }
            }
        })
        refreshLayout.setColorSchemeResources(R.color.brand_red)
        refreshLayout.setOnRefreshListener { SectionLoader.refreshSection(section, false) }
        refreshLayout.addView(recyclerView)
        val listWithAds = FrameLayout(activity).apply {
            // The section's theme (a dark one, say) was set after the window took its background.
            setBackgroundColor(activity.getThemeColor(R.attr.backgroundDefault))
            addView(refreshLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The floating views lie over the top of the list, as high as their content.
            addView(floatingViews, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        rootView = if (isRootView) {
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val padding = resources.getDimensionPixelSize(R.dimen.section_list_padding)
                // The home's title strip lies over the top of the page.
                val stripHeight = resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height) + resources.getDimensionPixelSize(R.dimen.home_carousel_header_bottom_margin)
                // The subtitle starts below the title strip (strip height plus padding) and has no
                // bottom padding.
                subtitleView.setPadding(padding, stripHeight + padding, padding, 0)
                addView(subtitleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(listWithAds, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        } else {
            listWithAds
        }
        // A page built again shows the last subtitle before any load finishes.
        showSubtitle(model.sectionSubtitles[section])
    }

    /**
     * The whole list forms a single group, or null rather than an empty list.
     */
    override val groups: List<Group>?
        get() = adapter.itemsCopy.toFeedItems().takeIf { it.isNotEmpty() }?.let { listOf(Group(it)) }

    /** The items in view. */
    override val feedItems: List<FeedItem>?
        get() = adapter.getVisibleItems().toFeedItems().takeIf { it.isNotEmpty() }

    /**
     * Shows the section's items, follows their loading from now on, and takes back the scroll
     * position of a saved [state].
     */
    fun bindView(state: Bundle?) {
        // The earlier subscription is dropped, so binding again does not handle each event twice.
        itemEvents?.dispose()
        itemEvents = section.itemEventBus.events()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    when (event) {
                        is Section.Event.Started -> if (!event.isLoadMore) refreshLayout.isRefreshing = true
                        is Section.Event.ItemAdded -> if (!section.isLoading) showItems(event.isLoadMore)
                        is Section.Event.Finished -> {
                            refreshLayout.isRefreshing = false
                            updateSubtitle()
                            showItems(event.isLoadMore)
                        }
                        is Section.Event.Failed, is Section.Event.Cancelled -> refreshLayout.isRefreshing = false
                        is Section.Event.Skipped, is Section.Event.Pending -> if (!event.isLoadMore) refreshLayout.isRefreshing = false
                    }
                }
        // A story the reader asks for less of (through its menu) shows as the hidden row.
        hiddenEvents?.dispose()
        hiddenEvents = FlipboardManager.instance.user.feedItemEvents.events()
                .filter { (it.type == User.FeedItemEventType.DISINTEREST || it.type == User.FeedItemEventType.OFF_TOPIC) && it.item.id?.let { id -> adapter.indexOfItem(id) >= 0 } == true }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { actions.onItemHidden(it.item) }
        // The rows are in the adapter before the saved scroll position is restored onto them.
        showItems()
        state?.getParcelable<android.os.Parcelable>(KEY_LIST_STATE)?.let { layoutManager.onRestoreInstanceState(it) }
        // An empty section that is not loading starts loading here.
        if (section.items.isNullOrEmpty() && !section.isLoading) {
            SectionLoader.refreshSection(section, false)
        }
    }

    override fun setActive(active: Boolean, isSystemHidden: Boolean) {
        // Repeated calls are ignored, so every resume of the usage has one pause.
        if (this.active == active) {
            return
        }
        this.active = active
        if (active) {
            usage.onResume()
            // Hidden by the system, the visit is resumed or paused but not reported as a load or
            // unload.
            if (!isSystemHidden) {
                usage.loadSection(section, navFrom)
            }
            // The hint is due only once per section in this model.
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
        // The flag is set only when the hint really shows. A hint that cannot show yet stays
        // pending.
        if (educationPending && active && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            educationPending = false
            model.sectionFlags[section] = true
            UiHelper.showSnackbar(rootView, activity, R.string.section_pull_to_refresh_hint, Snackbar.LENGTH_SHORT)
        }
    }

    /**
     * -1 checks upward scrolling, so this is true when the first row is fully in view.
     */
    override fun isAtTop(): Boolean = !recyclerView.canScrollVertically(-1)

    override fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    override fun saveState(): Bundle? {
        val state = Bundle()
        // Only the scroll position is saved.
        state.putParcelable(KEY_LIST_STATE, layoutManager.onSaveInstanceState())
        return state
    }

    override fun onDestroy() {
        itemEvents?.dispose()
        itemEvents = null
        hiddenEvents?.dispose()
        hiddenEvents = null
        adManager.release()
        // A page destroyed while active still closes its visit.
        if (active) {
            setActive(false, false)
        }
    }

    /**
     * Shows the section's items as the package feed: from the start (the ads placed before are
     * given up), or, when more items came in ([append]), the new ones after those shown. New ads
     * are asked for as the list scrolls.
     */
    private fun showItems(append: Boolean = false) {
        val items = section.items.orEmpty()
        // The list is rebuilt when this is not an append or when the section shrank. The old ads
        // go with it.
        if (!append || shownItemCount > items.size) {
            adManager.clearPlacedAds()
            placedAds.clear()
            adapter.clear()
            shownItemCount = 0
        }
        // Items not valid get no row but still count as shown. For example, 20 shown with 25 now
        // in the section appends items 20 to 24.
        items.drop(shownItemCount).forEach { item -> item.toValidItem()?.let { adapter.insertItem(it) } }
        shownItemCount = items.size
        // The pending inserts are flushed once, after the loop.
        adapter.flushPending()
        placeAds()
    }

    /**
     * Asks the ad server for an ad for the rows after the last one in view, and places the ad it
     * returns among the rows the reader has not seen yet.
     */
    private fun placeAds() {
        // This is -1 (RecyclerView.NO_POSITION) while nothing is laid out.
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        // An empty list asks for no ad.
        if (adapter.itemCount == 0) {
            return
        }
        val adWidth = activity.resources.displayMetrics.widthPixels
        val adHeight = activity.resources.getDimensionPixelSize(R.dimen.package_ad_item_height)
        adManager.placeAds(activity, section, section.remoteId, adWidth, adHeight, lastVisible, false, floatingViewCoordinator) { adHolder ->
            // The ad's entries know their ad, for its clicks and its menu.
            adHolder.ad.item?.let { item ->
                item.flintAd = adHolder.ad
                item.refersTo?.flintAd = adHolder.ad
            }
            adapter.placeAd(adHolder, layoutManager.findFirstVisibleItemPosition(), lastVisible, floatingViewCoordinator)
            // The ad's row is found by identity after placing. An ad that got no row is not
            // recorded.
            val index = adapter.itemsCopy.indexOfFirst { it is AdItem<*> && it.adHolder === adHolder }
            if (index >= 0) {
                adHolder.ad.position = index
                placedAds[index] = adHolder
            }
        }
    }

    private fun updateSubtitle() {
        // Relative to now, in whole minutes, such as "5 minutes ago".
        val subtitle = DateUtils.getRelativeTimeSpanString(section.lastUpdated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
        model.sectionSubtitles[section] = subtitle
        showSubtitle(subtitle)
    }

    private fun showSubtitle(subtitle: String?) {
        subtitleView.text = subtitle
        // A null or empty subtitle takes no space.
        subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private companion object {
        const val KEY_LIST_STATE = "list_state"
    }
}
