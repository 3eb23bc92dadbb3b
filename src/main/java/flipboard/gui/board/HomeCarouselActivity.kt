/*
 * Runs the home carousel screen: it reads the launch intent into a retained HomeViewModel, builds
 * the carousel and bottom navigation presenters on that model, and passes lifecycle calls, back
 * presses, results and saved state on to them. The companion builds the launch intents and holds a
 * single page load trace that onCreate starts and finishPageLoadTrace stops. When FlipboardManager
 * reports a logged-in user, onCreate sends the user to another activity and finishes before any
 * presenter exists. HomeViewModel carries the page target, table-of-contents filter and sort
 * state, and per-section maps shared by the presenters.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import common.extras.intExtra
import common.extras.stringExtra
import flipboard.app.firstlaunch.FirstLaunchState
import app.feed.item.SectionPresenter.SectionModel
import app.usage.UsageEvents
import flipboard.activities.AccountLoginActivity
import flipboard.activities.ActivityViewModel
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginCallback
import flipboard.gui.BottomNavUiPresenter
import flipboard.gui.HomeCarouselPresenter
import flipboard.gui.notifications.NotificationsBoard.LoadingModel
import flipboard.gui.personal.TocView.FilterType
import flipboard.gui.personal.TocView.SortOrder
import flipboard.gui.personal.TocView.TocModel
import flipboard.gui.section.Group
import flipboard.gui.section.SectionEvents
import flipboard.model.FeedItem
import flipboard.service.ActivityTracker
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.util.IntentUtil

class HomeCarouselActivity : FlipboardActivity() {

    /**
     * Fetched through ViewModelProviders, so the same instance survives configuration changes and
     * keeps its one-time initialization and selected page.
     */
    private val model by lazy { ViewModelProviders.of(this).get(HomeViewModel::class.java) }
    private lateinit var homeCarouselPresenter: HomeCarouselPresenter
    private lateinit var bottomNavUiPresenter: BottomNavUiPresenter

    /**
     * These overrides read lateinit presenters, so they only work once onCreate has built them;
     * reading them earlier throws.
     */
    override val screenName: String? get() = bottomNavUiPresenter.screenName
    override val defaultSection: Section? get() = bottomNavUiPresenter.defaultSection
    override val defaultFeedItems: List<FeedItem>? get() = bottomNavUiPresenter.feedItems
    override val defaultGroups: List<Group>? get() = homeCarouselPresenter.getGroups()
    override fun handleBackNavigation() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The trace starts before super.onCreate so the measured time covers the whole startup; it
        // lives in the companion and replaces any trace an earlier instance left there.
        pageLoadTrace = FirebasePerformance.startTrace("Time to home feed content")
        super.onCreate(savedInstanceState)

        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        when {
            // In this branch the activity never shows its UI: it opens account login, or sets the
            // smartlink flag and relaunches the home intent with this intent's extras copied over.
            // finish and return stop the rest of onCreate, so no presenter is built here, which is
            // why onDestroy checks isInitialized.
            FlipboardManager.instance.isLoggedIn -> {
                if (FlipboardManager.instance.hasFlipboardAccount()) {
                    AccountLoginActivity.start(this, navFrom, null, false, false, callback = {})
                } else {
                    GlobalPrefs.getGlobalSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                    val intent = IntentUtil.createHomeIntent(this)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.putExtras(getIntent())
                    startActivity(intent)
                }
                finish()
                return
            }
        }

        setBottomSheetEnabled(true)

        // The lambda only runs on the model's first use, so a recreated activity keeps its current
        // page instead of jumping back to the target in the original intent.
        model.initialize {
            it.targetPageIndex = intent.intExtra("extra_target_page_index", 0)
            it.pageType = intent.stringExtra("extra_home_carousel_target")
            it.sectionId = intent.stringExtra("extra_home_carousel_target_section_id")
        }
        // The carousel presenter is built first because the bottom nav presenter takes it as an
        // argument.
        homeCarouselPresenter = HomeCarouselPresenter(this, model, savedInstanceState)
        bottomNavUiPresenter = BottomNavUiPresenter(this, model, homeCarouselPresenter)

        setContentView(bottomNavUiPresenter.rootView)
        touchEnabled = false
        // An open bottom sheet takes priority: the first back press only closes it, and only after
        // that does the bottom nav decide what back does.
        registerBackPressedListener(object : BackPressedListener {
            override fun handleBackPressed(): Boolean {
                return when {
                    bottomSheetLayout.isSheetShowing() -> {
                        bottomSheetLayout.dismissSheet()
                        true
                    }
                    else -> bottomNavUiPresenter.handleBack()
                }
            }
        })

        if (intent.stringExtra("launch_from") == "widget") {
            UsageEvents.widgetTap(intent, "auth/flipboard/coverstories", null, null)
        }
        val user = FlipboardManager.instance.user
        // A user whose data is expired at the current time starts a sync here without waiting for
        // it.
        if (user.isExpired(System.currentTimeMillis())) {
            user.observeSync(null)
        }
        FirstLaunchState.markScreenSeen(this, "home_carousel")
    }

    override fun onDestroy() {
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.destroy()
        }
        super.onDestroy()
    }

    /**
     * A new intent without a page index selects page 0; it is ignored if onCreate took the
     * redirect path and the presenters were never built.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val targetPageIndex = intent.intExtra("extra_target_page_index", 0)
        val navFrom = intent.stringExtra("flipboard_nav_from")
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.selectPage(targetPageIndex, navFrom)
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityTracker.onResume(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.saveState(outState)
    }

    override fun onReady() {
        super.onReady()
        homeCarouselPresenter.runPendingAction()
    }

    override fun obtainViewModel(): HomeViewModel {
        return model
    }

    /**
     * Holds screen state for the presenters; the filter, query and sort fields are plain stored
     * values with defaults of ALL, an empty query and USER_DEFINED order.
     */
    class HomeViewModel : ActivityViewModel(), SectionModel, TocModel, LoadingModel {
        override val pageName: String? = "home_carousel"
        override var isLoading: Boolean = false
        override val sectionViews: MutableMap<Section, SectionEvents> = mutableMapOf()
        override val sectionSubtitles: MutableMap<Section, String?> = mutableMapOf()
        override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
        private var filterType: FilterType = FilterType.ALL
        private var unfiltered = false
        override fun setUnfiltered(unfiltered: Boolean) {
            this.unfiltered = unfiltered
        }
        private var query: CharSequence = ""
        private var sortOrder: SortOrder = SortOrder.USER_DEFINED
        override fun getFilterType() = filterType
        override fun setFilterType(filterType: FilterType) {
            this.filterType = filterType
        }
        override fun getQuery() = query
        override fun setQuery(query: CharSequence) {
            this.query = query
        }
        override fun getSortOrder() = sortOrder
        override fun setSortOrder(sortOrder: SortOrder) {
            this.sortOrder = sortOrder
        }
        /**
         * Rearranging is allowed only after setUnfiltered(true); it does not look at the filter
         * type or the query.
         */
        override fun canRearrange(): Boolean = unfiltered
        override var selectedPage: Int = 0
        var pageType: String? = null
        var sectionId: String? = null
        var targetPageIndex: Int = 0

        private var initialized = false
        /**
         * Guarded by a flag, so only the first call has any effect and later calls are silently
         * ignored.
         */
        fun initialize(
                initialization: (HomeViewModel) -> Unit) {
            if (!initialized) {
                initialized = true
                initialization(this)
            }
        }
    }

    sealed class HomeCarouselTarget {
        class CreateBoardTarget : HomeCarouselTarget()
        /**
         * Open so CoverStoriesTarget can reuse it with a fixed section id.
         */
        open class SectionTarget(val sectionId: String) : HomeCarouselTarget()
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
        class PageIndexOneTarget : HomeCarouselTarget()
        class PageIndexThreeTarget : HomeCarouselTarget()
        class PageIndexFourTarget : HomeCarouselTarget()
    }

    companion object {
        private var pageLoadTrace: Trace? = null

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, target: HomeCarouselTarget? = null): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra("flipboard_nav_from", navFrom)
            // CLEAR_TOP removes activities above an existing carousel, so it receives the intent
            // through onNewIntent instead of a second copy starting.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            var targetString: String? = null
            if (target is HomeCarouselTarget.CreateBoardTarget) {
                targetString = "create_board"
            } else if (target is HomeCarouselTarget.SectionTarget) {
                targetString = "section"
                intent.putExtra("extra_home_carousel_target_section_id", target.sectionId)
            }
            intent.putExtra("extra_home_carousel_target", targetString)
            intent.putExtra(
                    "extra_target_page_index",
                    when (target) {
                        is HomeCarouselTarget.PageIndexOneTarget -> 1
                        is HomeCarouselTarget.PageIndexThreeTarget -> 3
                        is HomeCarouselTarget.PageIndexFourTarget -> 4
                        else -> 0
                    }
            )
            return intent
        }

        /**
         * Adds attributes to the pending page load trace, if any, and stops it.
         */
        @Synchronized
        fun finishPageLoadTrace(addAttributes: (Trace) -> Unit) {
            // The trace is stopped at most once: it is cleared afterwards, so a later call finds
            // null and does nothing, and Synchronized keeps two callers from both stopping it.
            pageLoadTrace?.let {
                addAttributes.invoke(it)
                it.stop()
            }
            pageLoadTrace = null
        }
    }
}
