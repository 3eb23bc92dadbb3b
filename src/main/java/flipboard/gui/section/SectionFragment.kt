/*
 * Shows one section's paged feed inside a page fragment. It reads the section id from the launch
 * arguments and looks the section up among the user's sections, then falls back to the network
 * favorites list. If neither has the section, the hosting activity is finished. Once the section
 * is found, it builds a SectionPageController and returns that controller's view, wrapped in a
 * pull-to-refresh layout when the carousel is enabled. onCreate must set both presenter and
 * section before onCreateView can return a view. Events from the section drive the refresh
 * spinner, while a user change or a board removal closes the page.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.app.R
import app.usage.UsageEvents
import flipboard.toolbox.observeOnMain
import app.rx.ApiSubscriber
import flipboard.activities.ActivityExtras
import flipboard.activities.PageFragment
import flipboard.flip.FlipView
import flipboard.gui.CarouselRefreshLayout
import flipboard.io.NetworkProvider
import flipboard.service.BoardRemoved
import flipboard.service.UserEvent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.UserChanged
import flipboard.service.SectionLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindToPresenter
import flipboard.util.bindToView
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

class SectionFragment : PageFragment() {

    val navFrom: String? by ActivityExtras.StringExtra("nav_from")
    private val navFromSectionId: String? by ActivityExtras.StringExtra("extra_nav_from_section_id")
    private val navFromItemId: String? by ActivityExtras.StringExtra("extra_nav_from_item_id")
    private val showToolbar: Boolean by ActivityExtras.BooleanExtra("show_toolbar")
    private val launchedFromOtherApp: Boolean by ActivityExtras.BooleanExtra("extra_launched_from_samsung")
    val sectionId: String? by ActivityExtras.StringExtra("sid")

    /**
     * Null until a section is resolved, and it stays null if none is found. The lifecycle
     * callbacks below then skip the controller.
     */
    private var presenter: SectionPageController? = null

    /**
     * lateinit because it is assigned only after resolution. onCreateView checks isInitialized
     * before reading it.
     */
    private lateinit var section: Section

    fun getPresenter(): SectionPageController? {
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = sectionId
        // With no section id there is nothing to show, so the host activity is closed and no
        // presenter is created.
        if (sectionId == null) {
            flipboardActivity?.finish()
            return
        }

        val section = FlipboardManager.instance.user.findSectionById(sectionId)
        if (section != null) {
            createPresenter(section)
            this.section = section
        } else {
            // The section is not one of the user's own, so favorites are fetched and searched by
            // id on the main thread. If there is no match or the request fails, the activity is
            // closed.
            NetworkProvider.getFavorites().observeOnMain().bindToPresenter(this).doOnNext { sections ->
                sections.find { it.hasSectionId(sectionId) }?.let {
                    createPresenter(it)
                    this.section = it
                } ?: flipboardActivity?.finish()
            }.doOnError { flipboardActivity?.finish() }.subscribe(ApiSubscriber())
        }

        // Close the page when the user's data changes in a way that invalidates this section
        User.eventBus.events().filter(EventFilter).bindToPresenter(this)
                .observeOnMain().doOnNext { flipboardActivity?.finish() }.subscribe()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the controller's state under the key that onCreateView passes back to setUpPager.
        // When there is no presenter, the stored bundle is null.
        outState.putBundle("section_presenter", getPresenter()?.saveState())
    }

    override fun onDestroy() {
        super.onDestroy()
        getPresenter()?.onDestroy()
    }

    override fun onPause() {
        // The controller is deactivated before super.onPause and reactivated after super.onResume,
        // so the two calls mirror each other.
        presenter?.setActive(false, true)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.setActive(true, true)
    }

    private fun createPresenter(section: Section) {
        // The originating section and item are optional. The item is looked up only when the
        // originating section exists among the user's sections.
        val navFromSection = navFromSectionId?.let { FlipboardManager.instance.user.findSectionById(it) }
        // The seventh argument is true only on a tablet for a section that is not hidden. For
        // example, a hidden section on a tablet passes false.
        presenter = SectionPageController(
                navFrom ?: "unknown",
                navFromSection,
                navFromSection?.findItemById(navFromItemId),
                showToolbar,
                section,
                true,
                FlipboardManager.instance.isTablet && !section.isHidden,
                launchedFromOtherApp,
                profileTab = false,
                shown = true,
                getActivity = { flipboardActivity }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val presenter = presenter
        // Returns no view if resolution has not finished, for instance while favorites are still
        // loading. It also returns none when there is no container, because the carousel layout is
        // built from the container's context.
        if (presenter == null || !::section.isInitialized || container == null) {
            return null
        }

        // setUpPager must run before flipView is read. It receives the state saved by
        // onSaveInstanceState, or null on first creation.
        presenter.setUpPager(savedInstanceState?.getBundle("section_presenter"))
        val flipView = presenter.flipView
        flipView.id = R.id.section_flip_view
        flipView.orientation =
                if (FlipboardManager.instance.isTablet) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL
        flipboardActivity?.setFlipView(flipView)

        if (FlipboardManager.instance.isCarouselEnabled) {
            return CarouselRefreshLayout(container.context).apply {
                addView(presenter.flipView)
                val start = container.context.resources.getDimensionPixelSize(R.dimen.spacing_32)
                // The spinner starts at spacing_32 and ends that far plus the carousel offset. For
                // example, 96px plus a 60px offset ends at 156px.
                setProgressViewOffset(false, start, start + container.context.resources.getDimensionPixelOffset(R.dimen.home_carousel_pull_to_refresh_offset))
                setColorSchemeResources(R.color.brand_red)

                setOnRefreshListener(PullRefreshListener(section, this))
                // Section events set the spinner for any refresh, not only one started by a pull.
                // Load-more events are filtered out so that paging does not show it.
                section
                        .itemEventBus
                        .events()
                        .bindToView(this)
                        .filter(NotLoadMoreFilter)
                        .observeOnMain()
                        .subscribe(RefreshStateHandler(this))
            }
        }

        return presenter.rootView
    }

    companion object Factory {
        fun newInstance(
                sectionId: String,
                navFrom: String,
                navFromSectionId: String?,
                navFromItemId: String?,
                showToolbar: Boolean,
                launchedFromOtherApp: Boolean
        ): SectionFragment {
            val bundle = Bundle(2)
            bundle.putString("sid", sectionId)
            bundle.putString("nav_from", navFrom)
            bundle.putString("extra_nav_from_section_id", navFromSectionId)
            bundle.putString("extra_nav_from_item_id", navFromItemId)
            bundle.putBoolean("show_toolbar", showToolbar)
            bundle.putBoolean("extra_launched_from_samsung", launchedFromOtherApp)
            return SectionFragment().apply {
                arguments = bundle
            }
        }
    }

    private object NotLoadMoreFilter : Predicate<Section.Event> {
        /**
         * Passes every section event except load-more ones.
         */
        override fun test(event: Section.Event) = !event.isLoadMore
    }

    /**
     * Only a change of user and board removals close the page. Other user events pass through.
     */
    private object EventFilter : Predicate<UserEvent> {
        override fun test(event: UserEvent) = event is UserChanged || event is BoardRemoved
    }

    private class PullRefreshListener(
            private val section: Section,
            private val refreshLayout: CarouselRefreshLayout
    ) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            val event = UsageEvents.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section)
            event.set(UsageEvent.CommonEventData.target_id, "pull_down")
            event.submit()

            // When refreshSection returns false, the spinner started by the pull is turned off
            // here. Otherwise RefreshStateHandler turns it off on Finished, Failed or Cancelled.
            if (!SectionLoader.refreshSection(section, false)) {
                refreshLayout.isRefreshing = false
            }
        }
    }

    private class RefreshStateHandler(private val refreshLayout: CarouselRefreshLayout) : Consumer<Section.Event> {
        override fun accept(event: Section.Event) {
            // Started shows the spinner, and Finished, Failed and Cancelled hide it. Skipped,
            // Pending and ItemAdded leave it as it is.
            when (event) {
                is Section.Event.Started -> refreshLayout.isRefreshing = true
                is Section.Event.Skipped, is Section.Event.Pending, is Section.Event.ItemAdded -> return
                is Section.Event.Finished, is Section.Event.Failed, is Section.Event.Cancelled -> refreshLayout.isRefreshing = false
            }
        }
    }
}
