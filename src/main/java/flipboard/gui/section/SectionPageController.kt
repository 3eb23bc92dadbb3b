/*
 * Presents one section as flippable pages, optionally with a scrubber, and turns item taps and
 * toolbar menu choices into navigation, social actions and usage tracking. The constructor builds
 * the views and listeners. setUpPager must then run to create the SectionAdapter, attach header
 * and footer pages, restore saved state and start the Rx subscriptions. The presenter feeds groups
 * into the adapter and receives page, layout and group events from the FlipView. setActive and app
 * foreground/background events switch the shared active, navFrom and loadPending state, which
 * controls when section load and unload stats are reported. onDestroy removes the listeners and
 * disposes every subscription collected along the way.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipHelper
import flipboard.flip.FlipView
import flipboard.gui.board.BoardPage
import flipboard.gui.board.BoardSwitcher
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.MagazineEditor
import flipboard.gui.community.CommunityHelper
import flipboard.home.SearchDialogFragment
import flipboard.io.FavoritesCache
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserService
import flipboard.model.ValidItem
import flipboard.model.toValidItem
import flipboard.service.Account
import flipboard.service.AccountHelper
import flipboard.service.AdManager2
import flipboard.service.FlipTracker
import flipboard.service.FlipboardManager
import flipboard.service.OfflineSync
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.service.ServiceConfig
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Breadcrumbs
import flipboard.util.ErrorReporter
import flipboard.util.IntentUtil
import flipboard.util.Logger
import flipboard.util.SocialActions
import flipboard.util.UiHelper
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import flipboard.util.activity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import flipboard.app.R
import core.toolbox.AppStateHelper
import app.toolkit.applySchedulers
import app.util.getColorCompat
import app.usage.UsageEvents
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows a section as pages in a FlipView and handles its item clicks, menu actions
 * and usage tracking.
 */
class SectionPageController(
        private val originalNavFrom: String,
        sourceSection: Section?,
        item: FeedItem?,
        private val fromSearch: Boolean,
        private val section: Section,
        private val isContributor: Boolean,
        private val pullToRefresh: Boolean,
        private val allowEdit: Boolean,
        profileTab: Boolean,
        private val tracksPerformance: Boolean = false,
        private var shown: Boolean,
        private val getActivity: () -> FlipboardActivity?
) : BoardPage, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    /**
     * Collects every subscription made in init and setUpPager so that onDestroy can dispose them
     * together.
     */
    private val subscriptions: MutableList<Disposable> = mutableListOf()
    /**
     * Makes load and unload reports alternate: loadSection only reports on a false-to-true change
     * and unloadSection only on true-to-false, so a repeated foreground event or a second
     * activation is not counted twice.
     */
    private val loadPending = AtomicBoolean(false)
    /**
     * Built from the section and item the user came from, not from the section shown here; every
     * click, page and usage count below goes into it.
     */
    private val sectionStats: SectionEvents = SectionEvents(section = sourceSection, item = item)
    private val feedbackHelper = FeedbackHelper()

    /**
     * The update callback pushes groups into the adapter, which stays null until setUpPager runs,
     * so groups delivered before then are dropped.
     */
    private val presenter: SectionPresenter = SectionPresenter(
            section,
            { groups: List<Group> -> adapter?.update(groups) },
            profileTab,
            getActivity,
            tracksPerformance,
            feedbackHelper,
            sectionStats,
            originalNavFrom
    )
    /**
     * True between setActiveState and pauseState; it gates the app foreground/background handling
     * and the final pause in onDestroy.
     */
    private var active = false
    /**
     * Origin sent with the next load report. unloadSection replaces it with the reason for
     * leaving. For example, backgrounding sets it to "background", so the following foreground
     * load reports "background", while pauseState restores originalNavFrom.
     */
    private var navFrom = originalNavFrom
    private var adapter: SectionAdapter? = null
    /**
     * Null when the scrubber layout is not used, so every use goes through ?.
     */
    private val scrubber: SectionScrubber?
    val rootView: View
    val flipView: FlipView
    /**
     * The same object as flipView; the two names are used interchangeably.
     */
    private val pager: FlipView
    /**
     * Kept as fields so that onDestroy can remove the very instances that were registered.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private val stateListener: (FlipView.State) -> Unit

    /**
     * Marks the page active and tells the presenter before reporting the load.
     */
    private fun setActiveState() {
        active = true
        presenter.setActive(true)
        loadSection()
    }

    /**
     * Passes originalNavFrom so the next activation reports the page's own origin again.
     */
    private fun pauseState() {
        presenter.setActive(false)
        active = false
        unloadSection(originalNavFrom)
    }

    private fun loadSection() {
        if (loadPending.compareAndSet(false, true)) {
            sectionStats.loadSection(section, navFrom)
        }
    }

    /**
     * Does nothing when the section disables switching or no activity is available. Community
     * groups open BoardSwitcher, and all other sections open SectionSwitcher.
     */
    private fun openSectionSwitcher() {
        if (!section.isSwitcherDisabled) {
            getActivity()?.run {
                if (section.isCommunityGroup) {
                    BoardSwitcher.open(this, section, "fast_section_switcher")
                } else {
                    SectionSwitcher(this, section).open()
                }
            }
        }
    }

    /**
     * Null until setUpPager has created the adapter.
     */
    override val groups: List<Group>? get() {
        return adapter?.groups
    }

    override fun scrollToTop() {
        pager.flipTo(0, true)
    }

    /**
     * Taps are ignored while the manager is busy. The tapped view's tag is expected to hold the
     * FeedItem it shows.
     */
    override fun onClick(v: View) {
        if (FlipboardManager.instance.isBusy) {
            return
        }
        val feedItem: FeedItem? = v.tag as FeedItem?
        if (feedItem == null || feedItem.isSectionCover) {
            // Logs only when the section view logger is enabled, and prefixes the tag with the
            // logger name unless it is the main logger.
            val logger: Logger = sectionViewLog
            if (logger.isEnabled) {
                Log.d(if (logger == Logger.main) Logger.tag else Logger.tag + ": " + logger.name, "View had a null tag or item is section cover, can't handle click")
            }
        } else {
            val activity: FlipboardActivity? = getActivity()
            activity?.run {
                // If the item cannot be turned into a ValidItem, nothing is opened, recorded or
                // counted.
                val item: ValidItem<FeedItem>? = feedItem.toValidItem()
                item?.let {
                    // Opens the item with the key of the page the presenter reports as current,
                    // then records feedback and counts the click.
                    SectionItemOpener.openFeedItem(it, section, presenter.currentPageInfo().pageKey(), this, false, v, "layout")
                    feedbackHelper.recordClick(feedItem, presenter)
                    sectionStats.clickCount++

                    val parentGroupAd = feedItem.parentGroup?.flintAd
                    if (parentGroupAd != null) {
                        AdManager2.trackAdClick(parentGroupAd.click_value, parentGroupAd.click_tracking_urls, parentGroupAd, false)
                    }

                    val nativeAd = feedItem.parentGroup?.dfpNativeCustomTemplateAd
                    nativeAd?.performClick("collection")
                }
            }
        }
    }

    /**
     * Tears down in order: presenter, then listeners, then subscriptions. Only if still active
     * does it pause, so a destroyed active page still reports its unload.
     */
    override fun onDestroy() {
        presenter.destroy()
        pager.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        pager.removeStateChangeListener(stateListener)
        subscriptions.forEach {
            it.dispose()
        }
        subscriptions.clear()
        if (active) {
            pauseState()
        }
    }

    /**
     * Returns true for every recognised id even when no activity is available and the action is
     * skipped; it returns false only for ids it does not handle.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.section_to_top -> pager.flipTo(0, true)

            R.id.section_flip_into -> getActivity()?.let {
                SocialActions.flipSection(it, section, "layout")
            }
            // The usage event is submitted before any prompt. Community groups then need
            // membership first, then a non-anonymous user, then a confirmed email when a flipboard
            // user service exists; each failed check shows its prompt and stops before compose.
            R.id.menu_flip_compose -> {
                UsageEvents.magazineFlipEvent(section.magazineTarget, "flip_compose")
                        .submit()
                getActivity()?.run {
                    if (section.isCommunityGroup) {
                        val user: User = FlipboardManager.instance.user
                        val account: Account? = user.getAccount("flipboard")
                        val userService: UserService? = account?.userService
                        if (!section.meta.isMember()) {
                            CommunityHelper.showJoinPrompt(this, section, "flip_compose")
                            return true
                        }

                        if (user.isAnonymous()) {
                            AccountHelper.showSignUpPrompt(this, "post")
                            return true
                        }

                        userService?.let {
                            if (!it.confirmedEmail) {
                                AccountHelper.showConfirmEmailPrompt(this,
                                        section.remoteId,
                                        section.title,
                                        userService.email,
                                        "post",
                                        "flip_compose")
                                return true
                            }
                        }
                    }
                    IntentUtil.openCompose(this, section.meta.profileSectionLink, section.remoteId)
                }
            }
            R.id.section_open_search -> getActivity()?.let {
                SearchDialogFragment().show(it, "search")
            }
            R.id.section_edit_magazine -> getActivity()?.let {
                MagazineEditor.open(it, section, UsageEvent.MethodEventData.overflow_menu, "layout")
            }
            R.id.section_sync_offline -> getActivity()?.let {
                OfflineSync(it, listOf(section)).start()
                UsageEvents.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fetch_for_offline, section).submit()
            }
            R.id.section_group_members -> getActivity()?.let {
                CommunityHelper.showMembers(it, section)
            }
            R.id.section_remove_self_as_contributor -> getActivity()?.let {
                SectionHelper.removeSelfAsContributor(it, section)
            }
            R.id.section_block_user_toggle -> getActivity()?.let {
                SocialActions.toggleBlock(section, it)
            }
            // Reporting needs an author id; without one the item is consumed with no effect.
            R.id.section_report_user -> getActivity()?.let {
                val authorUserId: String? = section.authorUserId
                authorUserId?.let { userId ->
                    SocialActions.FlagHelper.confirmReportUser(
                            it, userId, section.meta.getAuthorUsername(), section)
                }
            }
            // Muting needs a profile link; without one the item is consumed with no effect.
            R.id.section_mute_user -> getActivity()?.let {
                val profileLink: FeedSectionLink? = section.meta.profileSectionLink
                profileLink?.let { link: FeedSectionLink ->
                    SocialActions.confirmMuteProfile(it, link)
                }
            }
            R.id.section_share_section -> getActivity()?.let {
                SocialActions.shareSection(it, section, "layout")
            }
            // Opens the density settings screen for this section by passing its remote id as an
            // extra.
            R.id.section_item_prominence_override -> getActivity()?.let {
                val intent = Intent(it, SettingsDensityActivity::class.java)
                intent.putExtra("extra_section_id", section.remoteId)
                it.startActivity(intent)
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * Reports the unload with the navFrom of the current visit, then stores from as the origin for
     * the next load.
     */
    private fun unloadSection(from: String) {
        if (loadPending.compareAndSet(true, false)) {
            sectionStats.unloadSection(section, navFrom)
            navFrom = from
        }
    }

    /**
     * Items of the group on the current page. The result is null before setUpPager or when the
     * current index has no group, because getOrNull returns null instead of throwing.
     */
    override val feedItems: List<FeedItem>? get() {
        val group: Group? = adapter?.groups
                ?.getOrNull(pager.getCurrentPageIndex())
        return group?.items
    }

    /**
     * Acts only when the shown state actually changes. With isSystemHidden, the view's flip state
     * follows but presenter activity and load stats are left alone. The feedback helper's hidden
     * flag is set on every call.
     */
    override fun setActive(active: Boolean, isSystemHidden: Boolean) {
        if (this.shown != active) {
            this.shown = active
            FlipHelper.setActive(rootView, active)
            if (!isSystemHidden) {
                if (active) {
                    setActiveState()
                } else {
                    pauseState()
                }
            }
        }
        feedbackHelper.setHidden(!active)
    }

    /**
     * Uses <= 0 so that a negative index, as well as the first page, counts as the top.
     */
    override fun isAtTop(): Boolean {
        return pager.getCurrentPageIndex() <= 0
    }

    /**
     * checkNotNull throws IllegalStateException with this message if no activity is available at
     * construction.
     */
    init {
        val activity: FlipboardActivity = checkNotNull(getActivity()) {
            "Activity must not be null when creating SectionPageController"
        }

        // In scrubber mode, page changes move the scrubber and scrubbing jumps pages without
        // animation. The left label flips to the first page; the right label flips to the last
        // page (pageCount - 1) once the adapter exists.
        if (FlipboardManager.instance.isScrubberEnabled) {
            rootView = View.inflate(activity, R.layout.section_with_scrubber, null)
            flipView = rootView.findViewById(R.id.section_view_flipview)
            scrubber = rootView.findViewById(R.id.section_view_scrubber)
            flipView.addPageChangeListener { position, fromUser -> scrubber?.setPosition(position) }
            scrubber?.setScrubberListener(object : SectionScrubber.ScrubberCallback {
                override fun onScrubTo(position: Int) {
                    flipView.flipTo(position, false)
                }

                override fun onScrubFinished() {}
            })
            scrubber?.setLeftLabelClick(object : View.OnClickListener {
                override fun onClick(v: View) {
                    flipView.flipTo(0, true)
                }
            })
            scrubber?.setRightLabelClick(View.OnClickListener {
                adapter?.let {
                    flipView.flipTo(it.pageCount() - 1, true)
                }
            })
        } else {
            scrubber = null
            flipView = FlipView(activity)
            rootView = flipView
        }

        // For the tracked home tab, the first draw the presenter accepts finishes the page-load
        // trace with content, UI and favorites attributes; take(1) ends the stream after that
        // draw.
        if (tracksPerformance && section.isHomeTab) {
            subscriptions.add(RxView.draws(flipView)
                    .filter { presenter.shouldTrack() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .take(1)
                    .doOnEach {
                        HomeCarouselActivity.finishPageLoadTrace { it.run {
                            putAttribute("content_source", presenter.contentSource())
                            putAttribute("ui_type", "Bottom Nav")
                            putAttribute("favorite_count", FavoritesCache.favoriteCount().toString())
                        } }
                    }
                    .subscribe())
        }


        // Keeps two pages on each side built beyond the visible one.
        flipView.setOffscreenPageLimit(2)
        pager = flipView
        // Reports the settled page only once flipping has stopped (IDLE), not on every
        // intermediate state.
        stateListener = { state ->
            if (state == FlipView.State.IDLE) {
                flipView.let { presenter.onPageSettled(it.getCurrentPageIndex()) }
            }
        }
        pager.addStateChangeListener(stateListener)
        // Each page change updates the presenter, the page count and FlipTracker.
        pager.addPageChangeListener { position, fromUser ->
            presenter.onPageSelected(position)
            sectionStats.pageCount++
            FlipTracker.onPageFlipped(position, presenter.pagesSeen())

            // On the second page, only when the section holds something besides cover items
            if (position == 1) {
                // orEmpty treats a null item list as empty, so reaching index 1 refreshes only
                // when at least one item is not a section cover.
                if (section.items.orEmpty().any { !it.isSectionCover }) {
                    SectionHelper.refreshSection(flipView.activity, section)
                }
            }
        }

        // Reports the flip view size on every global layout. The listener is registered in
        // setUpPager and removed in onDestroy.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            presenter.onLayoutChanged(flipView.width, flipView.height)
        }
    }

    /**
     * Does nothing without an activity. In that case no adapter, pages or subscriptions are
     * created and the page stays empty.
     */
    override fun setUpPager(bundle: Bundle?) {
        val openSectionSwitcher = View.OnClickListener { openSectionSwitcher() }
        val activity: FlipboardActivity? = getActivity()
        activity?.run {
            // This controller is passed twice along with the switcher listener. The page-count
            // lambda and the group-selection callback feed stats and the presenter.
            adapter = SectionAdapter(activity, section, this@SectionPageController,
                    this@SectionPageController, openSectionSwitcher,
                    { sectionStats.pageCount++ }, navFrom,
                    fromSearch, isContributor,
                    allowEdit, sectionStats, tracksPerformance) { group ->
                presenter.onGroupSelected(group)
            }
            val pageAdapter: SectionAdapter? = adapter
            // State is restored only when the bundle holds a "paginator" bundle; otherwise the
            // presenter gets null. This happens before the adapter is attached to the pager.
            val content = if (bundle != null && bundle.getBundle("paginator") != null) {
                Breadcrumbs.add("restore_state_for_" + section.remoteId)
                bundle.getBundle("paginator")
            } else {
                null
            }
            presenter.restoreState(content)
            pageAdapter?.let { adapter ->
                pager.setAdapter(adapter)
                bundle?.let {
                    // getInt returns 0 when the key is missing. An index outside 0 until pageCount
                    // is reported and not applied; for example, index 5 with 3 pages reports
                    // "Index was 5, but adapter size was 3" and stays on the default page.
                    val index: Int = it.getInt("section_page_index")

                    if (adapter.pageCount() > index && index >= 0) {
                        flipView.setCurrentPageIndex(index)
                    } else {
                        ErrorReporter.report(
                                IllegalStateException("Restored page index doesn't exist"),
                                "Index was $index, but adapter size was ${adapter.pageCount()}"
                        )
                    }
                }

                // add "Pull To Refresh" page
                if (pullToRefresh) {
                    // Pulling past 0.9 of the header shows the will-refresh state. Releasing there
                    // refreshes the section: a release at 0.95 refreshes, while one at 0.85 does
                    // nothing.
                    val pageView = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, pager, false) as PullToRefreshPage
                    pager.setHeaderPage(pageView, object : FlipView.PullListener {
                        override fun onRelease(p: Float) {
                            if (p > 0.9f) {
                                SectionLoader.refreshSection(section, false)
                            }
                        }

                        override fun onPull(p: Float) {
                            pageView.setWillRefresh(p > 0.9f)
                        }
                    })
                }
                // add "Load More" page
                if (ServiceConfig.current.loadMoreMode != "disabled") {
                    val pageView: PullToRefreshPage = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, pager, false) as PullToRefreshPage
                    pageView.setStateNotOverFlipTextId(R.string.flip_up_to_load_more)
                    pageView.setStateOverFlipTextId(R.string.release_to_load_more)
                    pager.setFooterPage(pageView, object : FlipView.PullListener {
                        override fun onRelease(p: Float) {
                            if (p > 0.9f) {
                                SectionLoader.loadMore(section)
                                if (presenter.canLoadMore()) {
                                    pager.flipTo(pager.getCurrentPageIndex() + 1, true)
                                }
                            }
                        }

                        override fun onPull(p: Float) {
                            pageView.setWillRefresh(p > 0.9f)
                        }
                    })
                } else {
                    // When load-more is disabled, the footer is a plain grey view with no pull
                    // listener.
                    val pageView = View(activity)
                    pageView.setBackgroundColor(activity.getColorCompat(R.color.header_grey))
                    pager.setFooterPage(pageView, null)
                }
                // Sets the scrubber's page count now and again on each adapter data change, so its
                // range tracks loaded pages.
                scrubber?.setNumberOfPages(adapter.pageCount())
                adapter.registerDataSetObserver(object : DataSetObserver() {
                    override fun onChanged() {
                        scrubber?.setNumberOfPages(adapter.pageCount())
                    }
                })
                pager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

                // Section changes are handled on the main thread and bound to the activity. Only
                // Changed events are passed to SectionHelper.
                subscriptions.add(section.sectionChangedObservable.observeOn(AndroidSchedulers.mainThread())
                        .bindToActivity(activity)
                        .subscribe { change ->
                            if (change is Section.SectionChanged.Changed) {
                                SectionHelper.handleSectionChange(this, section, change.change)
                            }
                        })
                // Ignored while inactive. Foreground reloads stats, and background unloads them
                // with origin "background".
                subscriptions.add(
                        AppStateHelper.events.applySchedulers().doOnNext { event ->
                            if (active) {
                                if (event is AppStateHelper.StateChange.Foreground) {
                                    loadSection()
                                } else if (event is AppStateHelper.StateChange.Background) {
                                    unloadSection("background")
                                }
                            }
                        }.subscribe()
                )

                // Applies the initial flag the same way a change through setActive does. It must
                // come after the adapter and listeners are set up.
                if (shown) {
                    setActiveState()
                    FlipHelper.setActive(rootView, shown)
                }
                // Forwards activity resume and pause to the section stats; other lifecycle events
                // are ignored.
                subscriptions.add(activity.lifecycle().doOnNext { value ->
                    value?.run {
                        when (this) {
                            ActivityEvent.RESUME -> sectionStats.onResume()
                            ActivityEvent.PAUSE -> sectionStats.onPause()
                            else -> {}
                        }
                    }
                }.subscribe())
                // Adds usage counts reported for this section's remote id only.
                subscriptions.add(SectionEvents.usageEvents
                        .filter { it.sectionId == section.remoteId }
                        .doOnNext { event ->
                            sectionStats.usageCount += event.count
                        }.subscribe()
                )
                // Passes group-change events to the presenter only when the target is a group with
                // a non-null id.
                subscriptions.add(User
                        .eventBus.events().doOnNext { event ->
                            if (event is User.GroupChanged && event.target.isGroup) {
                                event.target.id?.let { id ->
                                    presenter.onGroupChanged(id)
                                }
                            }
                        }.subscribe()
                )
                // Bound to rootView. It shows the up-to-date snackbar only for Filtered events
                // about this section.
                subscriptions.add(Section.sectionEventsBus.events()
                        .bindToView(rootView)
                        .filter { it is Section.SectionEvent.Filtered }
                        .doOnNext {
                            if (section == it.section) {
                                UiHelper.showSnackbar(rootView, activity, R.string.your_feed_is_up_to_date, Snackbar.LENGTH_SHORT)
                            }
                        }.subscribe()
                )
            }
        }
    }

    /**
     * Returns null when the presenter has nothing to save. Otherwise it writes the paginator
     * bundle and the current page index under the keys that setUpPager reads back.
     */
    override fun saveState(): Bundle? {
        Breadcrumbs.add("save_state_for_" + section.remoteId)
        var outState: Bundle? = null
        if (presenter.hasState()) {
            outState = Bundle()
            outState.putBundle("paginator", presenter.saveState())
            outState.putInt("section_page_index", flipView.getCurrentPageIndex())
        }
        return outState
    }

    fun onPageShown() {}
}
