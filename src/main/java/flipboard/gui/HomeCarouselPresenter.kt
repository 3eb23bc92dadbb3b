/*
 * Runs the home screen's horizontal carousel. It inflates the layout, builds a HomeCarouselAdapter
 * over the pager, and keeps three things in step: the pager position, the activity's view model
 * and the active page. Section lists come from NetworkProvider.getFavorites through
 * refreshSections. That runs once after construction via selectInitialSection and again on every
 * SectionsChanged event. Board creation stores a NewlyAddedSection, which showPendingNewSection
 * later consumes to animate to the new board. A scroll-locked first-launch mode chains an
 * automatic sweep to the last page, board creation and an add-magazine prompt, and it is released
 * only when that prompt is dismissed.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import androidx.viewpager.widget.ViewPager
import flipboard.app.R
import app.feed.item.SectionPresenter
import core.toolbox.AppStateHelper
import flipboard.toolbox.Joiner
import flipboard.toolbox.PrefReader
import app.util.MapUtils
import core.toolbox.rx.ApiSingleObserver
import app.rx.ApiSubscriber
import core.toolbox.rx.FeedItemMapper
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.EditHomeLauncher
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.board.createBoard
import flipboard.gui.board.logBoardCreation
import flipboard.gui.board.showEditBoardFlow
import flipboard.gui.board.showMagazineBoard
import flipboard.gui.board.showMaxBoardsDialog
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.LoadingOverlay
import flipboard.gui.section.Group
import flipboard.io.NetworkProvider
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxBoardsException
import flipboard.service.Section
import flipboard.service.ServiceConfig
import flipboard.service.User
import flipboard.service.updateSections
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageEvents
import flipboard.util.AccountUtil
import flipboard.util.LaunchVariant
import flipboard.util.SignInHelper
import flipboard.util.FirstLaunchManager
import flipboard.util.bindToActivity
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * The layout is inflated below with a null parent; this annotation silences the lint check for
 * that call.
 */
@SuppressLint("InflateParams")
class HomeCarouselPresenter(activity: FlipboardActivity, homeViewModel: HomeCarouselActivity.HomeViewModel, savedState: Bundle?) : Presenter {

    /**
     * Records a board just added from createBoardFromTopic so it can be shown once the reloaded
     * section list contains it; canPersonalize decides whether the edit-board flow opens after the
     * animation.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    /**
     * When true, pager swiping is disabled, handleBack never consumes the press, the first-launch
     * sweep in refreshSections may run, and the add-magazine prompt is allowed.
     */
    private var scrollLocked: Boolean = false
    /**
     * Deferred retry stored before sign-in, run and cleared by runPendingAction and dropped if the
     * login result is unsuccessful.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Set after a created board is added, consumed and cleared by showPendingNewSection.
     */
    private var pendingNewSection: NewlyAddedSection? = null

    /**
     * Stays false until the first favorites list arrives, so page selections made during startup
     * do not overwrite the view model that selectInitialSection reads.
     */
    private var sectionsLoaded: Boolean = false

    private val activity: FlipboardActivity = activity
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)
    private val viewPager: HomeCarouselViewPager = contentView.findViewById(R.id.home_carousel_viewpager)
    private val headerWrapper: View = contentView.findViewById(R.id.home_carousel_header_wrapper)
    private val titleLayout: SlidingTitleLayout = contentView.findViewById(R.id.home_carousel_title_slider)
    private val editHomeButton: View = contentView.findViewById(R.id.home_carousel_header_edit_home)
    val adapter: HomeCarouselAdapter

    /**
     * Guards the first-launch sweep in refreshSections so it runs once per presenter.
     */
    private var initialized: Boolean = false

    override val view: View = contentView

    /**
     * Keeps onEnter and onExit idempotent, so repeated calls do not re-log the enter event or
     * toggle the page twice.
     */
    private var hasEnteredHome = false

    /**
     * Set when the activity goes to the background; the next foreground event shows the current
     * page's pending education and clears it.
     */
    private var resumeEducation: Boolean = false

    init {
        var savedSectionId: String? = null
        var sectionPresenterState: Pair<Int, Bundle>? = null
        savedState?.let {
            val timestamp = it.getLong(KEY_SAVED_SECTION_ID_TIMESTAMP)
            // Saved state is honoured only if it is younger than the configured age; with a
            // 300-second limit, state saved 190000 ms ago is restored, while state saved 400000 ms
            // ago is ignored and the defaults apply.
            if (SystemClock.elapsedRealtime() - timestamp < ServiceConfig.current.maxStateRestoreAgeSeconds * 1000) {
                savedSectionId = it.getString(KEY_SAVED_SECTION_ID)
                // The page index is read only when a presenter bundle exists, and the two are
                // paired for the adapter to restore later.
                sectionPresenterState = it.getBundle(KEY_SECTION_PRESENTER_STATE)?.let { state ->
                    val page = it.getInt(KEY_SECTION_PRESENTER_PAGE)
                    Pair(page, state)
                }
            }
        }

        // Tracks which of header and pager is on top, so the bringToFront calls below run only on
        // a change and not on every scroll callback.
        var headerInFront = true
        adapter = HomeCarouselAdapter(
                activity,
                homeViewModel,
                viewPager,
                titleLayout,
                this::onScrollPositionChanged,
                { topic -> createBoardFromTopic(topic) },
                { section, position ->
                    if (position == 1f && !headerInFront) {
                        // When the callback reports exactly 1f, the header is raised above the
                        // pager; any other value puts the pager on top.
                        headerWrapper.bringToFront()
                        headerInFront = true
                    } else if (position != 1f && headerInFront) {
                        viewPager.bringToFront()
                        headerInFront = false

                        // The follow-discovery fetch runs only on the transition to
                        // pager-in-front, and only for whitelisted root topics whose last
                        // injection is older than the configured interval in seconds, converted to
                        // milliseconds with a strict greater-than.
                        val topicInWhiteList = ServiceConfig.current.followDiscoveryTopicWhiteList.contains(section.meta.rootTopic)
                        val timeSinceLastFollowDiscoveryInjection = System.currentTimeMillis() - section.meta.lastShownFollowDiscoveryTimeMillis
                        val enoughTimeHasPassedSincePreviousInjection = timeSinceLastFollowDiscoveryInjection >
                                TimeUnit.SECONDS.toMillis(ServiceConfig.current.followDiscoveryInjectionMinimumRefreshInterval)

                        if (topicInWhiteList && enoughTimeHasPassedSincePreviousInjection) {
                            // Fetches the content guide off the main thread and stores the
                            // sections of the group whose groupid is "publishers" as suggested
                            // sources, or an empty list when no such group exists.
                            PrefReader.subscribeOnIo(FlipboardManager.instance.flapClient.network.getContentGuide(section.remoteId))
                                    .doOnNext(Consumer<ContentGuideResponse> { response ->
                                        val publishersGroup = response.groups.firstOrNull { it.groupid == "publishers" }
                                        section.setSuggestedSources(publishersGroup?.sections?.map { Section.SuggestedSource(it) } ?: emptyList())
                                    })
                                    .subscribe(ApiSubscriber<ContentGuideResponse>())
                        }
                    }
                })
        // Restore state is handed to the adapter before it is attached to the pager, so the page
        // index and bundle from the init block are available when pages are created.
        adapter.setPendingRestoreState(sectionPresenterState)
        viewPager.adapter = adapter
        viewPager.pageMargin = this.activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        viewPager.setPageMarginDrawable(R.color.white)

        editHomeButton.setOnClickListener {
            val tapEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            tapEvent.set(UsageEvent.CommonEventData.type, "edit_home")
            tapEvent.submit()
            EditHomeLauncher(this.activity, UsageEvent.MethodEventData.home_carousel).launch()
        }

        // Posting defers the initial selection to a later main-thread pass instead of running it
        // inside the constructor.
        contentView.post { selectInitialSection(homeViewModel, savedSectionId) }

        val user = FlipboardManager.instance.user

        // Reacts to per-item user actions with feedback messages; a mute offers undo, which
        // unmutes the domain and posts UNMUTED_SOURCE back onto the same event stream, and that
        // event falls into the no-op branch here.
        user.feedItemEvents.events()
                .bindToActivity(this.activity)
                .subscribe { event ->
                    when (event.type) {
                        User.FeedItemEventType.DISINTEREST, User.FeedItemEventType.OFF_TOPIC -> {
                            AccountUtil.showFeedback(contentView, this.activity, R.string.thank_you_feedback, null)
                        }
                        User.FeedItemEventType.FLAGGED_ITEM -> {
                            AccountUtil.showFeedback(contentView, this.activity, R.string.hidden_item_text_marked_inappropriate, null)
                        }
                        User.FeedItemEventType.MUTED_ITEM -> {
                            val title = Joiner.format(this.activity.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                            val subtitle = Joiner.format(this.activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                            val prompt = InfoPrompt.create(this.activity, title, subtitle, isCancelable = true)
                            prompt.setPositiveButton(R.string.hint_flip_directions_dismiss)
                            prompt.setNegativeButton(R.string.undo_button) {
                                user.unmuteSources(listOf(event.item.sourceDomain))
                                user.feedItemEvents.post(User.FeedItemEvent(User.FeedItemEventType.UNMUTED_SOURCE, event.item))
                            }
                            prompt.show()
                        }
                        else -> {
                            // no-op
                        }
                    }
                }

        NetworkProvider.homeEvents.events()
                .bindToActivity(this.activity)
                .subscribe { event ->
                    if (event is NetworkProvider.HomeEvent.SectionsChanged) {
                        // The section list is reloaded with no target id. Afterwards
                        // showPendingNewSection runs, and it does nothing unless a newly added
                        // section is pending.
                        refreshSections(null) { showPendingNewSection() }
                    }
                }

        // Launch variant 2 starts the presenter scroll-locked, which enables the first-launch
        // sweep and the add-magazine education.
        if (LaunchVariant.current() == 2) {
            setScrollLocked(true)
        }

        val now = SystemClock.elapsedRealtime()
        // lastRefreshElapsed lives in the companion, so this throttle covers every presenter
        // instance in the process. A full sync runs at most once per 15 minutes and only for a
        // logged-in user. The starting value, one interval before boot, lets the first presenter
        // sync.
        if (now - lastRefreshElapsed > MINIMUM_REFRESH_INTERVAL_MILLIS && FlipboardManager.instance.user.isLoggedIn) {
            NetworkProvider.syncer.sync()
            lastRefreshElapsed = now
        }

        // Keeps exactly one page active: the previous page is deactivated and the new one
        // activated only while the activity is resumed, then the view model records what is
        // showing.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0, so a first selection of page 0 returns early without toggling anything.
            private var currentPosition = 0

            override fun onPageSelected(position: Int) {
                if (currentPosition == position) {
                    return
                }

                adapter.getPageAt(currentPosition)?.setActive(false, false)
                adapter.getPageAt(position)?.setActive(this@HomeCarouselPresenter.activity.isResumed, false)

                currentPosition = position

                if (position == 0) {
                    // Reaching the first page moves launch variant 1 to variant 3; other variants
                    // are left alone.
                    if (LaunchVariant.current() == 1) {
                        LaunchVariant.setVariant(3)
                    }
                } else if (position == adapter.getLastPosition()) {
                    adapter.getCreateBoardPage()?.onPageShown()
                }

                // Position 0 and section pages are stored as "section", with a null sectionId for
                // position 0; the last position is stored as "create_board" with no id.
                if (sectionsLoaded) {
                    if (position == adapter.getLastPosition()) {
                        homeViewModel.pageType = "create_board"
                        homeViewModel.sectionId = null
                    } else {
                        homeViewModel.pageType = "section"
                        val section = if (position == 0) null else adapter.getSectionAt(position)
                        homeViewModel.sectionId = section?.remoteId
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(page: Int) {
            }
        })

        // Only state changes for this activity are handled; foreground refreshes stale sections
        // and resumes education, and background marks education to resume.
        AppStateHelper.events
                .filter(Predicate<AppStateHelper.StateChange> { it.activity == this.activity })
                .doOnNext(Consumer<AppStateHelper.StateChange> { event ->
                    when (event) {
                        is AppStateHelper.StateChange.Foreground -> {
                            // Deferred until the adapter has loaded; the current section is
                            // captured at that moment and excluded from the refresh.
                            adapter.runWhenLoaded {
                                val currentSection: Section? = if (adapter.getCurrentPage() != null) adapter.getSectionAt(viewPager.currentItem) else null
                                // Favorites and then the user's sections form one stream, filtered
                                // to sections last updated more than 15 minutes ago; a section
                                // present in both sources can appear twice in the list passed to
                                // updateSections.
                                PrefReader.subscribeOnIo(NetworkProvider.getFavorites())
                                        .flatMap(FeedItemMapper())
                                        .concatWith(Observable.fromIterable(FlipboardManager.instance.user.sections))
                                        // only sections not updated within the last 15 minutes
                                        .filter(Predicate<Section> { System.currentTimeMillis() - it.lastUpdated > MINIMUM_REFRESH_INTERVAL_MILLIS })
                                        .filter(Predicate<Section> { currentSection == null || !it.isSameSection(currentSection) })
                                        .toList()
                                        .doOnSuccess(Consumer<List<Section>> { sectionsToUpdate -> updateSections(sectionsToUpdate, true) })
                                        .subscribe(ApiSingleObserver<List<Section>>())
                            }

                            if (resumeEducation) {
                                // Only a SectionPresenter page can show pending education; for any
                                // other page type the flag is still cleared.
                                val page = adapter.getPageAt(adapter.getCurrentPosition()) as? SectionPresenter
                                page?.showPendingEducation()
                                setResumeEducation(false)
                            }
                        }
                        is AppStateHelper.StateChange.Background -> {
                            setResumeEducation(true)
                        }
                    }
                })
                .bindToActivity(this.activity)
                .subscribe()
    }

    /**
     * Does nothing when no section is pending; otherwise the pending value is cleared first, so a
     * later SectionsChanged event does not replay it.
     */
    private fun showPendingNewSection() {
        val pendingSection = pendingNewSection ?: return
        val newSectionRemoteId = pendingSection.remoteId
        val canPersonalize = pendingSection.canPersonalize

        pendingNewSection = null

        // Jumps to the last page without animation, then animates over 1500 ms to the new
        // section's position, so the move always runs in one direction from the end.
        viewPager.setCurrentItem(adapter.getLastPosition(), false)

        viewPager.animateTo(adapter.getSectionPosition(newSectionRemoteId), 1500, 0L) {
            val page = adapter.getSectionAt(viewPager.currentItem)
            // Personalizable boards open the edit-board flow and show the education when it
            // finishes; other boards are synced first if needed, then the education is shown at
            // once.
            if (canPersonalize && page != null) {
                page.setPersonalizing(true)
                showEditBoardFlow(activity, page, UsageEvent.MethodEventData.cover, "find_your_passion") {
                    showAddMagazineEducation(0)
                }
            } else {
                if (page != null && page.needsSync()) {
                    PrefReader.subscribeOnIo(FlipboardManager.instance.flapClient.syncSection(page)).subscribe(ApiSubscriber())
                }
                showAddMagazineEducation(0)
            }
        }
    }

    fun getCurrentRemoteId(): String {
        // Delegates to the adapter's key for the current pager item.
        return adapter.getPageKey(viewPager.currentItem)
    }

    fun getCurrentSection(): Section? {
        return adapter.getSectionAt(viewPager.currentItem)
    }

    /**
     * Returns true when it consumed the press: first it scrolls the current page to its top, then
     * it returns to page 0; while scroll-locked it always returns false.
     */
    fun handleBack(): Boolean {
        if (!scrollLocked) {
            val currentPage = adapter.getPageAt(adapter.getCurrentPosition())
            if (currentPage != null && !currentPage.isAtTop()) {
                currentPage.scrollToTop()
                return true
            }

            if (viewPager.currentItem != 0) {
                viewPager.setCurrentItem(0)
                return true
            }
        }
        return false
    }

    /**
     * Runs the stored retry at most once, then clears it.
     */
    fun runPendingAction() {
        pendingAction?.invoke()
        pendingAction = null
    }

    /**
     * Takes one of three paths: sign-in prompt, custom board creation, or building a Section and
     * adding it to favorites behind a loading overlay.
     */
    private fun createBoardFromTopic(topic: TopicInfo) {
        if (SignInHelper.needsSignIn()) {
            UsageEvents.submitHint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val prompt = InfoPrompt.create(activity, R.string.create_account_prompt_title, R.string.create_account_prompt_smart_magazines)
            prompt.setPositiveButton(R.string.continue_button) {
                UsageEvents.submitHintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

                // Stores a retry of this same call before starting login; a failed login result
                // clears it again.
                setPendingAction { createBoardFromTopic(topic) }
                AccountLoginActivity.start(activity, "boards", null, false, false, false, false, false, 1337) { result ->
                    if (!result.isSuccessful) {
                        setPendingAction(null)
                    }
                }
            }
            prompt.setNegativeButton(R.string.not_now_button)
            prompt.show()
        } else if (topic is BoardsRecyclerView.CustomBoardInfo) {
            // Custom boards skip the network and overlay path and go straight to createBoard with
            // this topic's remote id.
            createBoard(activity, true, "home_carousel", topic.remoteid)
        } else {
            val loadingOverlay = LoadingOverlay()
            loadingOverlay.setMessage(R.string.loading)
            loadingOverlay.show(activity, "creating_board")

            (if (topic.isTopic()) {
                // Real topics create a board on the server from their own id and take the first
                // returned result; an empty results list makes first() throw, and the error
                // reaches the generic error dialog below.
                FlipboardManager.instance.flapClient.network
                        .createBoard(topic.title, topic.remoteid, listOf(topic.remoteid))
                        .map(Function<BoardsResponse, Section> { Section(it.results.first()) })
                        .doOnNext(Consumer<Section> { section ->
                            NetworkProvider.homeEvents.post(NetworkProvider.HomeEvent.SectionAdded(section.remoteId))
                            // Success is logged with count 1 and the new board id; the doOnError
                            // just below logs count 0 for a failed creation call.
                            logBoardCreation("topical_board", 1, "home_carousel", section.boardId)
                        })
                        .doOnError(Consumer<Throwable> { logBoardCreation("topical_board", 0, "home_carousel") })
            } else {
                // Non-topic entries are wrapped locally as a "board" Section with no network call
                // before the shared add path.
                Observable.just(Section(topic.remoteid, "board", topic.title, topic.service, null, false))
            }).run {
                // Creation and addSection run on the io scheduler, and results are observed on the
                // main thread, where the dialogs and overlay are touched.
                PrefReader.observeOnMain(
                        PrefReader.subscribeOnIo(this).flatMap(Function<Section, Observable<List<Section>>> { section ->
                            FirstLaunchManager.createFirstLaunchEvent(UsageEvent.EventAction.exit)
                                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                                    .set(UsageEvent.CommonEventData.success, 1)
                                    .submit()

                            // The pending section set here is consumed by showPendingNewSection
                            // when the SectionsChanged event reloads the list.
                            NetworkProvider.addSection(section, "board_creation").doOnNext(Consumer<List<Section>> { _ ->
                                if (scrollLocked) {
                                    // Activation is tracked only during scroll-locked first
                                    // launch.
                                    SignInHelper.trackActivation("firstlaunch")
                                }

                                // Personalization is offered only for real topics whose
                                // customizationType is not "none". The pending section is used
                                // when the SectionsChanged event triggers showPendingNewSection.
                                setPendingSection(NewlyAddedSection(section.remoteId, topic.isTopic() && topic.customizationType != "none"))
                            })
                        })
                )
                        .doFinally(Action { loadingOverlay.dismissAllowingStateLoss() })
                        .doOnError(Consumer<Throwable> { error ->
                            if (error is MaxBoardsException) {
                                // Hitting the board limit shows its own dialog; every other
                                // failure shows a generic retry-later dialog and prints the stack
                                // trace.
                                showMaxBoardsDialog(activity, topic.title)
                            } else {
                                val confirmDialog = ConfirmDialog()
                                confirmDialog.setTitleRes(R.string.compose_upload_failed_title)
                                confirmDialog.setMessage(R.string.please_try_again_later)
                                confirmDialog.show(activity, "error_creating_board")
                                error.printStackTrace()
                            }
                        })
                        .subscribe(ApiSubscriber<List<Section>>())
            }
        }
    }

    /**
     * Runs only while scroll-locked; after the optional delay it animates to the last page, and
     * both buttons, as well as dismissing the prompt, unlock scrolling.
     */
    private fun showAddMagazineEducation(delay: Long) {
        if (!scrollLocked) return
        viewPager.animateTo(adapter.getLastPosition(), 1500, delay) {
            val dismiss: () -> Unit = {
                setScrollLocked(false)
            }

            UsageEvents.submitHint(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
            val prompt = InfoPrompt.create(activity, R.string.edu_want_to_add_another_magazine, R.string.edu_how_to_add_magazines_later, false)
            prompt.setOnDismissListener(dismiss)
            prompt.setPositiveButton(R.string.add_another) {
                UsageEvents.submitHintTap(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                dismiss()
            }
            prompt.setNegativeButton(R.string.not_now_button) {
                dismiss()
                // Not now also animates back to page 0 after unlocking.
                viewPager.animateTo(0, 1500)
            }
            prompt.show()
        }
    }

    /**
     * Fades the edit button as alpha rises, capped at 0.8: alpha 0.5 gives opacity 0.5, while
     * alpha 0.9 clamps to 0.8 and gives 0.2; from 0.8 upward the button is also made invisible.
     */
    private fun onScrollPositionChanged(alpha: Float) {
        editHomeButton.alpha = 1.0f - MapUtils.clamp(alpha, 0f, 0.8f)
        editHomeButton.visibility = if (alpha >= 0.8f) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Logs the enter event with its source and activates the current page only on the first call
     * after an exit.
     */
    override fun onEnter(source: String) {
        if (!hasEnteredHome) {
            hasEnteredHome = true
            FlipboardManager.instance.analytics.logEvent("home_carousel_enter", Bundle().apply {
                putString("source", source)
            })
            adapter.getPageAt(adapter.getCurrentPosition())?.setActive(true, false)
        }
    }

    override fun onExit() {
        if (hasEnteredHome) {
            hasEnteredHome = false
            adapter.getPageAt(adapter.getCurrentPosition())?.setActive(false, false)
        }
    }

    /**
     * The timestamp uses elapsedRealtime, the same clock the init block compares against the
     * restore age limit.
     */
    fun saveState(outState: Bundle) {
        val currentSection = getCurrentSection()
        outState.putString(KEY_SAVED_SECTION_ID, currentSection?.remoteId)
        outState.putLong(KEY_SAVED_SECTION_ID_TIMESTAMP, SystemClock.elapsedRealtime())

        // Page state and its index are stored only when the adapter has a current page and a
        // presenter exists at that position.
        if (adapter.getCurrentPage() != null) {
            val page = adapter.getPageAt(adapter.getCurrentPosition())
            if (page != null) {
                outState.putBundle(KEY_SECTION_PRESENTER_STATE, page.saveState())
                outState.putInt(KEY_SECTION_PRESENTER_PAGE, adapter.getCurrentPosition())
            }
        }
    }

    /**
     * Handles only result code RESULT_OK with non-null data for request code 1338; any other
     * result is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1338 && resultCode == Activity.RESULT_OK && data != null) {
            val magazineId = data.getStringExtra("magazine_id")
            val addToHome = data.getBooleanExtra("add_to_home", false)
            val magazineWasGroup = data.getBooleanExtra("magazine_was_group", false)

            if (addToHome) {
                // As in showPendingNewSection, the pager jumps to the end and then animates to the
                // magazine.
                viewPager.setCurrentItem(adapter.getLastPosition(), false)
                val index = adapter.getSectionPosition(magazineId)
                viewPager.animateTo(index, 1500)
            }

            // If the magazine was a group, its board is opened when the user's magazines list
            // contains a matching remoteid.
            if (magazineWasGroup) {
                FlipboardManager.instance.user.magazines.firstOrNull { it.remoteid == magazineId }?.let {
                    showMagazineBoard(it, activity, null, "magazine_create")
                }
            }
        }
    }

    /**
     * The view model's page type wins over the saved id; "section" uses the view model's id even
     * when it is null, "create_board" jumps to the last page, and anything else uses the saved id
     * or the cover stories id.
     */
    private fun selectInitialSection(homeViewModel: HomeCarouselActivity.HomeViewModel, savedSectionId: String?) {
        var remoteId = savedSectionId

        when (homeViewModel.pageType) {
            "section" -> {
                remoteId = homeViewModel.sectionId
            }
            "create_board" -> {
                viewPager.setCurrentItem(adapter.getLastPosition(), false)
                remoteId = null
            }
            else -> {
                remoteId = remoteId ?: "auth/flipboard/coverstories"
            }
        }

        refreshSections(remoteId, null)
    }

    /**
     * Loads favorites off the main thread and, on the main thread, replaces the adapter's list and
     * repositions the pager before calling onComplete.
     */
    private fun refreshSections(remoteId: String?, onComplete: (() -> Unit)?) {
        PrefReader.observeOnMain(PrefReader.subscribeOnIo(NetworkProvider.getFavorites()))
                .doOnNext(Consumer<List<Section>> { sections ->
                    val isCreate = adapter.getCurrentPosition() == adapter.getLastPosition()
                    val currentSection = adapter.getSectionAt(adapter.getCurrentPosition())

                    adapter.setFavorites(sections)
                    setSectionsLoaded(true)

                    if (remoteId != null) {
                        val newListIndex = adapter.getSectionPosition(remoteId)
                        // A position result of -2 leaves the pager where it is.
                        if (newListIndex != -2) {
                            viewPager.setCurrentItem(newListIndex, false)
                        }
                    } else if (isCreate) {
                        viewPager.setCurrentItem(adapter.getLastPosition(), false)
                    } else if (currentSection != null) {
                        // A previous section is reselected only if it lands within 1..size; with 5
                        // favorites, positions 1 through 5 qualify, excluding page 0 and the
                        // create page.
                        val index = adapter.getSectionPosition(currentSection.remoteId, false)
                        if (index in 1..sections.size) {
                            viewPager.setCurrentItem(index, false)
                        }
                    }

                    onComplete?.invoke()
                })
                .doOnError(Consumer<Throwable> { throwable -> throwable.printStackTrace() })
                .doOnComplete(Action {
                    // On the first completion while scroll-locked, the pager jumps to page 0 and
                    // sweeps to the last page over 1500 ms after a 1000 ms delay.
                    if (scrollLocked && !initialized) {
                        setInitialized(true)

                        viewPager.setCurrentItem(0, false)
                        viewPager.animateTo(adapter.getLastPosition(), 1500, 1000L)
                    }
                })
                .subscribe(ApiSubscriber<List<Section>>())
    }

    private fun setScrollLocked(locked: Boolean) {
        scrollLocked = locked
        // Keeps the flag and the pager's swipe setting in step, so they are always changed
        // together.
        viewPager.setScrollEnabled(!locked)
    }

    private fun setPendingSection(section: NewlyAddedSection?) {
        pendingNewSection = section
    }

    private fun setSectionsLoaded(loaded: Boolean) {
        sectionsLoaded = loaded
    }

    private fun setInitialized(init: Boolean) {
        initialized = init
    }

    private fun setResumeEducation(should: Boolean) {
        resumeEducation = should
    }

    private fun setPendingAction(action: (() -> Unit)?) {
        pendingAction = action
    }

    fun getGroups(): List<Group> {
        // The adapter may return null here, which is turned into an empty list.
        return adapter.getGroups().orEmpty()
    }

    fun getFeedItems(): List<FeedItem> {
        return adapter.getFeedItems().orEmpty()
    }

    companion object {
        /**
         * 15 minutes, or 900000 ms; used as both the shared sync throttle and the staleness limit
         * for foreground refreshes.
         */
        internal const val MINIMUM_REFRESH_INTERVAL_MILLIS = 15 * 60 * 1000

        /**
         * Starts at -900000, so at any uptime over 0 ms the first check gives more than 900000 and
         * the first presenter syncs.
         */
        private var lastRefreshElapsed: Long = -MINIMUM_REFRESH_INTERVAL_MILLIS.toLong()

        /**
         * The four keys written by saveState and read back in the init block.
         */
        private const val KEY_SAVED_SECTION_ID = "saved_section_id"
        private const val KEY_SAVED_SECTION_ID_TIMESTAMP = "saved_section_id_timestamp"
        private const val KEY_SECTION_PRESENTER_STATE = "section_presenter"
        private const val KEY_SECTION_PRESENTER_PAGE = "section_presenter_page"
    }
}
