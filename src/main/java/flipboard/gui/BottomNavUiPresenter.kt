package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.ProfilePageView
import flipboard.gui.notifications.NotificationsBoard
import flipboard.gui.personal.TocView
import flipboard.gui.search.SearchPresenter
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The home screen's bottom navigation and the five pages it switches between: the home carousel,
 * the followed sections, search, notifications and the profile. Pages other than the carousel are
 * built the first time they are opened and kept afterwards.
 */
class BottomNavUiPresenter(
	private val activity: FlipboardActivity,
	private val model: HomeCarouselActivity.HomeViewModel,
	private val homeCarouselPresenter: HomeCarouselPresenter
) {
	val rootView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)
	private val content: ViewGroup = rootView.findViewById<ViewGroup>(R.id.bottom_nav_content)!!
	private val navigationView: BottomNavigationView = rootView.findViewById<BottomNavigationView>(R.id.bottom_nav_bar)!!
	/**
	 * One slot per page index. Null means the page is not built yet. Built views stay in content
	 * and are hidden with GONE.
	 */
	private val pageViews = arrayOfNulls<View>(PAGE_COUNT)
	private var tocView: TocView? = null
	private var searchPresenter: SearchPresenter? = null
	private var notificationsBoard: NotificationsBoard? = null
	private var profilePage: ProfilePageView? = null
	/**
	 * -1 before the first page and after destroy, so showPage never skips a selection as "same
	 * page" and exitPage matches no page.
	 */
	private var currentPage = -1
	// Set while the selection comes from selectPage, so the bar's listener does not select again.
	private var selectingFromCode = false

	init {
		// Returning false for an id not in PAGE_ITEM_IDS keeps the bar from marking that item
		// selected.
		navigationView.setOnItemSelectedListener { item ->
			val index = PAGE_ITEM_IDS.indexOf(item.itemId)
			if (index >= 0 && !selectingFromCode) {
				showPage(index, NAV_FROM_BOTTOM_NAV)
			}
			index >= 0
		}
		navigationView.setOnItemReselectedListener { item ->
			// Tapping the home page's item again takes the carousel back towards its start.
			if (!selectingFromCode && PAGE_ITEM_IDS.indexOf(item.itemId) == PAGE_HOME) {
				homeCarouselPresenter.handleBack()
			}
		}
		// The model outlives rotation, so the page shown before is shown again.
		selectPage(model.targetPageIndex, null)
	}

	/**
	 * The name of the page shown, for usage.
	 */
	val screenName: String
		get() = PAGE_SCREEN_NAMES[currentPage.coerceAtLeast(0)]

	/**
	 * The section on screen: the carousel's current section on the home page, none elsewhere.
	 */
	val defaultSection: Section?
		get() = if (currentPage == PAGE_HOME) homeCarouselPresenter.getCurrentSection() else null

	/**
	 * The feed items on screen, on the home page.
	 */
	val feedItems: List<FeedItem>?
		get() = if (currentPage == PAGE_HOME) homeCarouselPresenter.getFeedItems() else null

	/**
	 * Shows page [index] (0 home, 1 followed sections, 2 search, 3 notifications, 4 profile);
	 * [navFrom] says from where, for usage.
	 */
	fun selectPage(index: Int, navFrom: String?) {
		// An index out of range shows an end page. For example, 7 shows the profile page (4) and
		// -1 shows home.
		val page = index.coerceIn(0, PAGE_COUNT - 1)
		// Setting selectedItemId calls the listeners above. With the flag set they do nothing, so
		// showPage runs once, below, with the caller's navFrom.
		selectingFromCode = true
		navigationView.selectedItemId = PAGE_ITEM_IDS[page]
		selectingFromCode = false
		showPage(page, navFrom ?: NAV_FROM_BOTTOM_NAV)
	}

	/**
	 * Back goes through the carousel on the home page and returns to it from the other pages.
	 * Returns false when there is nothing left to go back to here.
	 */
	fun handleBack(): Boolean {
		if (currentPage != PAGE_HOME) {
			selectPage(PAGE_HOME, NAV_FROM_BACK)
			return true
		}
		// On the home page, false from the carousel leaves the back press to the caller.
		return homeCarouselPresenter.handleBack()
	}

	/**
	 * The current page gets its exit call. Search is closed only here. -1 makes a later showPage
	 * treat any page as new.
	 */
	fun destroy() {
		exitPage(currentPage)
		searchPresenter?.close()
		currentPage = -1
	}

	private fun showPage(index: Int, navFrom: String) {
		// Same page again: no exit and enter calls.
		if (index == currentPage) {
			return
		}
		exitPage(currentPage)
		currentPage = index
		// Kept in the model so init can show this page again after rotation.
		model.targetPageIndex = index
		// The first visit builds the page and adds it to content once. Later visits reuse the kept
		// view.
		val view = pageViews[index] ?: createPage(index).also {
			pageViews[index] = it
			content.addView(it)
		}
		// Only the chosen page is visible. The others stay attached but GONE, so their views keep
		// their state.
		for (pageView in pageViews) {
			pageView?.visibility = if (pageView === view) View.VISIBLE else View.GONE
		}
		enterPage(index, navFrom)
	}

	private fun createPage(index: Int): View = when (index) {
		// The carousel's view comes from its presenter, so no field here holds it.
		PAGE_HOME -> homeCarouselPresenter.view
		PAGE_TOC -> TocView(activity, model, true, false).also { tocView = it }.getView()
		PAGE_SEARCH -> SearchPresenter(activity, content).also { searchPresenter = it }.view
		PAGE_NOTIFICATIONS -> NotificationsBoard(activity, model).also { notificationsBoard = it }.getView()
		else -> ProfilePageView(activity).also { profilePage = it }.getView()
	}

	private fun enterPage(index: Int, navFrom: String) {
		when (index) {
			PAGE_HOME -> homeCarouselPresenter.onEnter(navFrom)
			PAGE_TOC -> tocView?.trackNavigation(navFrom)
			// Search gets load(null) on every visit and is not given navFrom.
			PAGE_SEARCH -> searchPresenter?.load(null)
			PAGE_NOTIFICATIONS -> notificationsBoard?.onEnterPage(navFrom)
			PAGE_PROFILE -> profilePage?.onEnterPage(navFrom)
		}
	}

	/**
	 * There is no case for search, so leaving it calls nothing.
	 */
	private fun exitPage(index: Int) {
		when (index) {
			PAGE_HOME -> homeCarouselPresenter.onExit()
			PAGE_TOC -> tocView?.onExit()
			PAGE_NOTIFICATIONS -> notificationsBoard?.onExitPage()
			PAGE_PROFILE -> profilePage?.onExitPage()
		}
	}

	private companion object {
		const val PAGE_HOME = 0
		const val PAGE_TOC = 1
		const val PAGE_SEARCH = 2
		const val PAGE_NOTIFICATIONS = 3
		const val PAGE_PROFILE = 4
		const val PAGE_COUNT = 5
		const val NAV_FROM_BOTTOM_NAV = "bottom_nav"
		const val NAV_FROM_BACK = "back"
		/**
		 * Order must match the PAGE_ constants: a position in this list is the page index.
		 */
		val PAGE_ITEM_IDS = listOf(R.id.bottom_nav_home, R.id.bottom_nav_toc, R.id.bottom_nav_search, R.id.bottom_nav_notifications, R.id.bottom_nav_profile)
		/**
		 * Same order as PAGE_ITEM_IDS. currentPage -1 reads as index 0.
		 */
		val PAGE_SCREEN_NAMES = arrayOf("home_carousel", "toc", "search", "notifications", "profile")
	}
}
