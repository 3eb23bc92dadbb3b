/*
 * Builds the profile board page: a header with account actions, a metric bar of counts, and a
 * ViewFlipper that switches between a magazine grid and, when the user has communities, a groups
 * list. Construction inflates the layout, wires the click handlers and seeds the like and flip
 * counts from shared preferences. Each onEnterPage call then runs loadFeed, which fetches profile
 * metrics, magazines with boards, and communities. While the view is attached, event bus
 * subscriptions reload magazines, counts, groups or the header as user data changes. setTab is the
 * one place that changes tabs, keeping currentTab, the create button, the selected metric and the
 * flipper child in step.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ViewFlipper
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import flipboard.app.R
import app.onboarding.OnboardingUtil
import flipboard.toolbox.Joiner
import app.util.getColorCompat
import flipboard.toolbox.observeOnMain
import app.rx.ApiSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.BoardPage
import flipboard.gui.MetricBar
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.followers.FollowersView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.grid.GroupsView
import flipboard.gui.section.grid.MagazineGridItem
import flipboard.gui.section.grid.MagazineGridView
import flipboard.io.UserDataCache
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.LocalCountsUpdated
import flipboard.service.LoggedOut
import flipboard.service.ProfileUpdated
import flipboard.service.Section
import flipboard.service.SectionFollowed
import flipboard.service.User
import flipboard.service.MagazinesChanged
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.IntentUtil
import flipboard.util.SignInHelper
import flipboard.util.SocialActions
import flipboard.util.activity
import flipboard.util.bindToView

class ProfilePageView(c: Context,
                      private val onShareProfile: () -> Unit = {}
) : CoordinatorLayout(c), BoardPage {

    // These properties look up children of the inflated profile_page layout by id, and they are
    // first read only after the inflate in init.
    val profileHeaderView: ProfileHeaderView by bindView(this, R.id.profile_page_header)
    private val headerSettingsButton: View by bindView(this, R.id.profile_page_header_settings)
    private val headerFindFriendsButton: View by bindView(this, R.id.profile_page_header_find_friends)
    private val headerShareProfileButton: View by bindView(this, R.id.profile_page_header_share_profile)
    private val metricBar: MetricBar by bindView(this, R.id.profile_header_metric_bar)
    private val viewFlipper: ViewFlipper by bindView(this, R.id.profile_page_content_container)
    // Format string that the follower count from loadFeed is joined into before it goes to the
    // header.
    private val followersCountFormat: String by bindString(this, R.string.follower_header_view_placeholder_format)
    private val createMagazineFab: FloatingActionButton by bindView(this, R.id.magazine_grid_floating_action_button)

    // Set only while a signed-in account is still needed; it is cleared once sign-in is done, so
    // it can be removed only once.
    private var anonymousEduView: View? = null

    private val magazinesGrid: MagazineGridView
    // Created lazily in loadGroups when the user has at least one community, and set back to null
    // when the list comes back empty.
    private var groupsView: GroupsView? = null

    // Starts as MAGAZINES, so init has to force setTab for the first apply, because an unforced
    // call would see the same tab and return false.
    private var currentTab: Groupable = Groupable.MAGAZINES
    // Holds the cached local_like_count and local_flip_count values shared by init, the
    // LocalCountsUpdated handler and loadFeed.
    private val prefs = FlipboardManager.instance.sharedPreferences

    init {
        // Must run before any bound view property is read, since those views exist only after this
        // inflate.
        LayoutInflater.from(c).inflate(R.layout.profile_page, this)

        profileHeaderView.setOnProfileClickListener {
            c.startActivity(Intent(c, UpdateAccountActivity::class.java))
        }
        profileHeaderView.setOnFollowersClickListener {
            val bottomSheet = BottomSheetDialog(c)
            val user = FlipboardManager.instance.user
            bottomSheet.setContentView(FollowersView(c, user.uid, user.getAccount("flipboard")?.name).getView())
            bottomSheet.show()

            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        profileHeaderView.refresh(c)

        headerSettingsButton.setOnClickListener {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
        headerFindFriendsButton.setOnClickListener {
            IntentUtil.openFindFriends(activity, FlipboardManager.instance.user.uid, "profile")
        }
        // The predicate passed with the metrics is true only for a signed-in user and a type other
        // than articles or favorite, so of these three only magazineCount passes it.
        metricBar.setMetrics(
                listOf(
                        Metric("articles"),
                        Metric("favorite"),
                        Metric("magazineCount")
                )
        ) { type ->
            !FlipboardManager.instance.user.isAnonymous() && type != "articles" && type != "favorite"
        }
        // Shows the cached counts at once, before loadFeed brings fresh values from the server.
        metricBar.setMetricValue("favorite", prefs.getInt("local_like_count", 0))
        metricBar.setMetricValue("articles", prefs.getInt("local_flip_count", 0))

        val view = RecyclerView(c)
        // The callback's count is added to the number of magazine groups; for example 2 groups and
        // a callback value of 5 show 7 magazines.
        magazinesGrid = MagazineGridView(view, true, true) {
            metricBar.setMetricValue("magazineCount", FlipboardManager.instance.user.magazineGroups.size + it)
        }
        magazinesGrid.setListener(MagazineGridListener())

        // Tint the FAB
        val tint = c.getColorCompat(R.color.white)
        createMagazineFab.drawable.setColorFilter(tint, PorterDuff.Mode.SRC_IN)

        createMagazineFab.setOnClickListener {
            launchCreateMagazine(c as FlipboardActivity, false, "profile")
        }

        // The magazine list is the first child added to the flipper; a groups view, if one is ever
        // added, comes after it.
        viewFlipper.addView(view)

        // Forced because currentTab already equals MAGAZINES; this sets the button visibility,
        // selected metric and flipper child for the first time.
        setTab(Groupable.MAGAZINES, true)

        // The education view lives in a ViewStub and is inflated only when sign-in is still
        // required.
        if (SignInHelper.needsSignIn()) {
            anonymousEduView = findViewById<ViewStub>(R.id.profile_page_anonymous_edu).inflate().apply {
                findViewById<View>(R.id.profile_anonymous_signup_button).setOnClickListener {
                    AccountLoginActivity.start(this@ProfilePageView.activity, "profile", null, false, false, false, false, false, 1234) {
                        // After a successful login the magazines tab is forced again so the create
                        // button shows for the now signed-in user, and the feed is reloaded.
                        if (it.isSuccessful) {
                            setTab(Groupable.MAGAZINES, true)
                            loadFeed()
                        }
                    }
                }
            }
        }

        // Set up selection for metric bar
        metricBar.setOnMetricClickListener { metricType ->
            val user = FlipboardManager.instance.user
            // Anonymous users get no metric navigation at all.
            if (user.isAnonymous()) {
                return@setOnMetricClickListener
            }
            when (metricType) {
                "magazineCount" -> {
                    // setTab returns false when the magazines tab is already showing, so a second
                    // tap on the same metric scrolls the grid to the top instead.
                    if (!setTab(Groupable.MAGAZINES, false)) {
                        magazinesGrid.scrollToTop()
                    }
                }
                "articles" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                    user.getAccount("flipboard")?.let {
                        SectionNavigator.fromSection(Section(it)).launchActivity(c, "profile")
                    }
                }
                "favorite" -> {
                    UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                    user.uid?.let {
                        IntentUtil.openUserLikes(c, it, "profile")
                    }
                }
                "groupCount" -> {
                    // The groupCount metric exists only after loadGroups has found communities, so
                    // this branch is reached only then.
                    if (!setTab(Groupable.GROUPS, false)) {
                        groupsView?.scrollToTop()
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Subscriptions are made on each attach and tied to this view through bindToView; handlers
        // run on the main thread because they touch views.
        OnboardingUtil.userChangeBus.events()
                .observeOnMain()
                .doOnNext {
                    // The header refreshes on every user change, signed in or not.
                    profileHeaderView.refresh(context)

                    // Once the user no longer needs to sign in, remove the education view
                    if (!SignInHelper.needsSignIn() && anonymousEduView != null) {
                        (anonymousEduView!!.parent as ViewGroup).removeView(anonymousEduView)
                        // Forced so the create button visibility is worked out again now that the
                        // user is no longer anonymous.
                        setTab(Groupable.MAGAZINES, true)
                        anonymousEduView = null
                    }
                }
                .bindToView(this)
                .subscribe()
        User.eventBus.events()
                .observeOnMain()
                .doOnNext {
                    when (it) {
                        is MagazinesChanged -> {
                            // Reloads with no magazine to scroll to, so the grid keeps its
                            // position.
                            loadMagazines(null)
                        }
                        is SectionFollowed -> {
                            // The value shown is the section count less one; for example 10
                            // followed sections show 9.
                            metricBar.setMetricValue("follow", FlipboardManager.instance.user.sections.size - 1)
                        }
                        is ProfileUpdated -> {
                            profileHeaderView.refresh(context)
                        }
                        is LocalCountsUpdated -> {
                            metricBar.setMetricValue("favorite", prefs.getInt("local_like_count", 0))
                            metricBar.setMetricValue("articles", prefs.getInt("local_flip_count", 0))
                        }
                        is LoggedOut -> loadGroups()
                        else -> Unit
                    }
                }
                .bindToView(this)
                .subscribe()
        UserDataCache.eventBus.events()
                .bindToView(this)
                .observeOnMain()
                .doOnNext {
                    // Both a changed id and a changed name reload the grid and scroll to the
                    // magazine carrying that id.
                    when (it) {
                        is UserDataCache.UserDataEvent.UidChanged -> loadMagazines(it.id)
                        is UserDataCache.UserDataEvent.NameChanged -> loadMagazines(it.id)
                    }
                }
                .subscribe()
    }

    /**
     * Sets the current tab. Only sets it if different from the current tab, unless forced.
     *
     * @param tab the tab to show
     * @param force whether to apply the tab even if it is already the current one
     * @return returns if the tab was applied
     */
    private fun setTab(tab: Groupable, force: Boolean): Boolean {
        // Returns false only when the call is unforced and the tab is already current; a forced
        // call always goes on to apply the tab.
        if (!force && currentTab == tab) {
            return false
        }

        // currentTab get set everytime a tab is selected
        if (currentTab !== tab) {
            UsageEvent.create(tab.usageType, UsageEvent.EventCategory.profile).submit()
        }
        currentTab = tab

        // The create magazine button shows only on the magazines tab and only for a signed-in
        // user.
        createMagazineFab.visibility = if (tab == Groupable.MAGAZINES && !FlipboardManager.instance.user.isAnonymous())
            View.VISIBLE
        else
            View.GONE
        metricBar.setSelectedMetric(tab.metricType)
        // The tab's index picks which flipper child is shown.
        viewFlipper.displayedChild = tab.index

        return true
    }

    override fun getView(): ProfilePageView {
        return this
    }

    // Logs the entry with its source, sets up the share button for the current sign-in state and
    // reloads the whole feed on every entry.
    override fun onEnterPage(navFrom: String) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.submit()

        if (!FlipboardManager.instance.user.isAnonymous()) {
            headerShareProfileButton.setVisibility(View.VISIBLE)
            headerShareProfileButton.setOnClickListener {
                // If the user has no flipboard account nothing is shared and onShareProfile is not
                // called.
                FlipboardManager.instance.user.getAccount("flipboard")?.let {
                    SocialActions.shareSection(activity, Section(it), "profile", R.string.share_sheet_title_profile)
                    onShareProfile.invoke()
                }
            }
        } else {
            // Anonymous users cannot share a profile, so the button is hidden until the page is
            // entered signed in.
            headerShareProfileButton.setVisibility(View.GONE)
        }

        loadFeed()
    }

    /**
     * Loads the user's magazines, contributor magazines and boards into the magazine grid.
     */
    private fun loadMagazines(magazineId: String?) {
        // Anonymous users get no magazine load, so the grid and the magazineCount metric are left
        // unchanged.
        if (FlipboardManager.instance.user.isAnonymous()) {
            return
        }

        // Magazines and contributor magazines are read before the request starts, so the grid
        // shows these lists as they were at call time.
        val magazines = FlipboardManager.instance.user.magazines
        val contributorMagazines = FlipboardManager.instance.user.contributorMagazines
        var boards = emptyList<TocSection>()

        FlipboardManager.instance.flapClient.fetchBoards()
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { response ->
                    boards = response.results.filter {
                        // Keeps only results that have both a non-empty boardId and a non-empty
                        // remoteid.
                        !(it.boardId.isNullOrEmpty() || it.remoteid.isEmpty())
                    }
                }
                .doFinally {
                    // doFinally runs after success or failure, so the grid is still filled when
                    // fetchBoards fails, with boards left empty.
                    magazinesGrid.setMagazines(magazines, contributorMagazines, boards)
                    if (magazineId != null) magazinesGrid.scrollToMagazine(magazineId)
                    // The count is the sum of all three lists; for example 3 magazines, 1
                    // contributor magazine and 2 boards show 6.
                    metricBar.setMetricValue("magazineCount", magazines.size + contributorMagazines.size + boards.size)
                }
                .subscribe(ApiSubscriber())
    }

    /**
     * Refreshes the profile metrics, then reloads magazines and groups.
     */
    private fun loadFeed() {
        // The section id is built from the current user's uid and is the only id sent to
        // fetchCommentary.
        val postsSectionId = "flipboard-_posts_:m:${FlipboardManager.instance.user.uid}-0"
        FlipboardManager.instance.fetchCommentary(listOf(postsSectionId)) { body ->
            body.profileMetrics?.let { metrics ->
                if (metrics.isEmpty()) {
                    return@let
                }
                // post moves the header and metric updates onto the view's main-thread queue.
                post {
                    // follow and magazineCount from the server are skipped; magazineCount comes
                    // from loadMagazines instead.
                    metrics.filter { it.type != "follow" && it.type != "magazineCount" }.forEach {
                        when (it.type) {
                            "follower" -> profileHeaderView.setFollowersCount(Joiner.format(followersCountFormat, it.value))
                            "favorite" -> {
                                // The raw value is cached so init and the LocalCountsUpdated
                                // handler show the same count later.
                                prefs.edit().putInt("local_like_count", it.raw).apply()
                                metricBar.updateMetric(it)
                            }
                            "articles" -> {
                                prefs.edit().putInt("local_flip_count", it.raw).apply()
                                metricBar.updateMetric(it)
                            }
                        }
                    }
                }
            }
        }
        // Magazines and groups are fetched alongside the metrics request and do not wait for it to
        // finish.
        loadMagazines(null)
        loadGroups()
    }

    private fun loadGroups() {
        FlipboardManager.instance.flapClient.fetchCommunities()
                .observeOnMain()
                .doOnNext {
                    val hasGroups = it.isNotEmpty()
                    if (hasGroups) {
                        // addMetric is called on every non-empty load, not only the first one.
                        metricBar.addMetric(Metric("groupCount"))
                        metricBar.setMetricValue("groupCount", it.size)
                        if (groupsView == null) {
                            // The groups view is made and added to the flipper only once; later
                            // loads only replace its groups.
                            groupsView = GroupsView(this.context as FlipboardActivity)
                            viewFlipper.addView(groupsView?.view)
                        }
                        groupsView?.setGroups(it)
                    } else {
                        metricBar.removeMetric("groupCount")

                        viewFlipper.removeView(groupsView?.view)
                        groupsView = null

                        // Unforced, so if the magazines tab is already showing nothing changes;
                        // otherwise the flipper leaves the removed groups view.
                        setTab(Groupable.MAGAZINES, false)
                    }
                }
                .subscribe(ApiSubscriber())
    }

    // Scrolls whichever list the current tab shows; if the groups tab is current but its view is
    // gone, nothing happens.
    fun scrollToTop() {
        when (currentTab) {
            Groupable.MAGAZINES -> magazinesGrid.scrollToTop()
            Groupable.GROUPS -> groupsView?.scrollToTop()
        }
    }

    override fun onExitPage() {
    }

    // Magazine items open through IntentUtil and section items through SectionNavigator; any other
    // item type is ignored.
    private inner class MagazineGridListener : MagazineGridView.Listener {
        override fun onItemClick(magazineGridItem: MagazineGridItem) {
            if (magazineGridItem is MagazineGridItem.MagazineItem) {
                IntentUtil.openMagazine(this@ProfilePageView.context, magazineGridItem.magazine, "profile")
            } else if (magazineGridItem is MagazineGridItem.SectionItem) {
                SectionNavigator.fromSection(magazineGridItem.section).launchActivity(context, "profile")
            }
        }
    }
}
