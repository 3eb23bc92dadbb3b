package app.feed.item

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.Group
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.SectionState
import flipboard.model.Ad
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.util.IntentUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * A section screen in the new layout: the section's top bar ([ActionBarView]: back, title, flip
 * compose, follow) over the section's items as a list ([SectionPresenter]). The [listener] is the screen's model, which keeps
 * what the container needs across the screen's re-creations. [fromSection] and [fromItem] are where
 * the reader came from, reported with the visit.
 */
class SectionContainer(
        private val activity: FlipboardActivity,
        private val listener: Listener,
        private val section: Section,
        navFrom: String,
        isRootView: Boolean,
        fromSection: Section?,
        fromItem: FeedItem?
) {
    /**
     * The screen's model: where it was opened from ([navFrom]), the state of each section shown
     * ([states]), whether a section was brought up to date on opening ([flags]), the title shown
     * for each ([titles]) and whether the section is paused ([isPaused]).
     */
    interface Listener {
        var navFrom: String
        val states: MutableMap<Section, SectionState>
        val flags: MutableMap<Section, Boolean>
        val titles: MutableMap<Section, String>
        var isPaused: Boolean
    }

    /** What the rows of the list do when the reader taps them. */
    interface ItemActionHandler {
        fun onClickItem(item: ValidItem<FeedItem>, view: View)
        fun onClickLink(sectionLink: ValidSectionLink)
        fun onAuthorClick(sectionLink: ValidSectionLink)
        fun onAttributionClicked(item: FeedItem)
        fun onLikeClick(item: FeedItem, likeItem: FeedItem)
        fun onFlipClick(item: FeedItem, view: View)
        fun onOverflowClick(item: FeedItem, button: View, itemView: View, isInGroup: Boolean, isHeader: Boolean)
        fun onAudioPlayPauseClicked(item: AudioItem<FeedItem>)
        fun onOptOut(franchiseItem: FranchiseItem<FeedItem>)
        fun onMetricClicked(metricType: String)
        fun onManageMuted()
        fun onShareSection(view: View)
        fun loadMore()
    }

    /** What the ad rows report: their view coming and going, their impression and their taps. */
    interface AdActionListener {
        fun startVerification(ad: Ad, adView: View)
        fun endVerification(ad: Ad)
        fun trackImpression(ad: Ad)
        fun handleClick(ad: Ad)
    }

    private val state = listener.states.getOrPut(section) { SectionState(navFrom) }
    private val presenter: SectionPresenter
    private val actionBar = ActionBarView(activity)
    private val barUpdates: Disposable

    val container: View

    init {
        state.sectionViews.getOrPut(section) { SectionEvents(fromSection, fromItem) }
        presenter = SectionPresenter(activity, state, section, navFrom, isRootView)
        if (section.title == null) {
            section.title = listener.titles.getOrPut(section) { fromItem?.section?.title ?: "" }
        }
        actionBar.setSection(section)
        // What the section is (a topic, a magazine of the reader's) is known once its feed came in.
        barUpdates = section.itemEventBus.events()
                .filter { it is Section.Event.Finished }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { actionBar.setSection(section) }
        actionBar.findViewById<View>(R.id.package_action_bar_back_button).setOnClickListener { activity.handleBackNavigation() }
        actionBar.flipComposeButton.setOnClickListener { IntentUtil.openCompose(activity, null, section.remoteId) }
        actionBar.followButton.setFrom(navFrom)
        container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(actionBar)
            addView(presenter.rootView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // Once per screen a section left from an earlier visit is brought up to date.
        if (listener.flags[section] != true) {
            listener.flags[section] = true
            if (section.isLoaded) {
                SectionLoader.refreshSection(section, true)
            }
        }
    }

    val groups: List<Group>?
        get() = presenter.groups

    val feedItems: List<FeedItem>?
        get() = presenter.feedItems

    /**
     * Shows the section; a screen built again ([savedInstanceState] set) finds the list where the
     * previous one left it.
     */
    fun restoreInstanceState(savedInstanceState: Bundle?) {
        presenter.bindView(if (savedInstanceState != null) state.listState else null)
    }

    fun setSectionActive(active: Boolean, isSystemHidden: Boolean) {
        listener.isPaused = !active
        presenter.setActive(active, isSystemHidden)
    }

    /** Back from another screen: a section not updated for a while is brought up to date. */
    fun onStart() {
        SectionLoader.refreshSection(section, true)
    }

    fun onDestroy() {
        barUpdates.dispose()
        state.listState = presenter.saveState()
        presenter.onDestroy()
    }
}
