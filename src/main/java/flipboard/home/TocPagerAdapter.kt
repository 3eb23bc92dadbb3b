/*
 * Supplies the pages of the tablet TOC flipper: an optional cover page, then a page with the user
 * header, the section list and the search, profile, notifications and refresh buttons. Both pages
 * are inflated once and reused, so instantiateItem and destroyItem only add and remove the same
 * views. A remote config value decides whether the cover exists, and the companion maps positions
 * to pages from it. Event streams subscribed in init refresh the header and the notifications
 * badge.
 */
package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.onboarding.OnboardingUtil
import flipboard.app.R
import flipboard.toolbox.Joiner
import flipboard.toolbox.observeOnMain
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.notifications.NotificationsPresenter
import flipboard.gui.personal.TocView
import flipboard.gui.toc.CoverPage
import flipboard.service.FlipboardManager
import flipboard.service.UnreadNotificationsUpdated
import flipboard.service.User
import flipboard.util.ImageLoader
import flipboard.util.bindToView

class TocPagerAdapter(private val activity: FlipboardActivity, model: TabletTocActivity.TabletTocViewModel, root: ViewGroup) :
    FlipPagerAdapter() {

    private val tocPage: View = activity.layoutInflater.inflate(R.layout.tablet_toc, root, false)
    private val avatarView: ImageView = tocPage.findViewById(R.id.toc_page_avatar)
    private val userNameView: FLTextView = tocPage.findViewById(R.id.toc_page_user_name)
    private val userInfoView: FLStaticTextView = tocPage.findViewById(R.id.toc_page_user_info)
    /**
     * The cover is inflated and set up even when remote config turns it off; it then never gets a
     * position.
     */
    private val coverPage: CoverPage = (activity.layoutInflater.inflate(R.layout.tablet_cover_page, root, false) as CoverPage).apply { setup() }
    private val notificationsBadge: View = tocPage.findViewById(R.id.toc_page_notifications_badge)

    private fun onSearchClicked() {
        SearchDialogFragment().show(activity, "search")
    }

    fun openProfile() {
        TocDialogFragment().show(activity, "profile")
    }

    /**
     * Two pages with a cover and one without; the remote config value is read again on each call.
     */
    override fun getCount(): Int {
        return if (Companion.isCoverConfigured) 2 else 1
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewToAdd: View
        // With a cover, position 0 is the cover and 1 is the TOC page. Without one, coverIndex is
        // -1, so 0 goes to the TOC page. Any other position throws.
        if (position == Companion.coverIndex) {
            viewToAdd = coverPage
        } else if (position == Companion.coverOffset) {
            viewToAdd = tocPage
        } else {
            throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.addView(viewToAdd)
        return viewToAdd
    }

    /**
     * Positions must resolve the same way as in instantiateItem, so the view removed is the one
     * that was added.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val viewToRemove: View
        if (position == Companion.coverIndex) {
            viewToRemove = coverPage
        } else if (position == Companion.coverOffset) {
            viewToRemove = tocPage
        } else {
            throw IllegalArgumentException("position doesn't exist: $position")
        }
        container.removeView(viewToRemove)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page view itself as its key, so a view matches a key only
        // when both are the same view.
        return view == obj
    }

    fun getNotificationsBadge(): View {
        return notificationsBadge
    }

    fun bindUser(user: User) {

        if (!user.isAnonymous()) {
            // Profile Header
            val account = user.getAccount("flipboard")!!
            if (account.icon == null) {
                avatarView.setImageResource(R.drawable.avatar_default)
            } else {
                val loader = ImageLoader.with(activity)
                loader.circleCrop()
                loader.placeholder(R.drawable.avatar_default)
                loader.load(account.icon).into(avatarView)
            }

            userNameView.setText(account.name)

            val magazines = user.magazines

            if (magazines.isNotEmpty()) {
                val numberOfMagazines = magazines.size
                // The count chooses the format string, so 1 magazine uses n_magazine and 3 use
                // n_magazines; either is passed with the number to Joiner.format.
                val magazineCount = if (numberOfMagazines == 1)
                    activity.resources.getString(R.string.n_magazine)
                else
                    activity.resources.getString(R.string.n_magazines)

                userInfoView.setText(Joiner.format(magazineCount, numberOfMagazines))
                userInfoView.setVisibility(View.VISIBLE)
            } else {
                userInfoView.setVisibility(View.GONE)
            }
        } else {
            // Signed out user
            val resources = activity.resources
            userNameView.setText(resources.getString(R.string.fl_account_edit_title))
            userInfoView.setText(resources.getString(R.string.flipboard_account_username_placeholder_text))
            userInfoView.setVisibility(View.VISIBLE)
            avatarView.setImageResource(R.drawable.avatar_default)
        }
    }

    fun openNotifications(associatedModel: NotificationsPresenter.NotificationsViewModel) {
        NotificationsFragment().apply {
            // The model is set before show, so the fragment uses this one and does not fetch its
            // own from the activity.
            model = associatedModel
        }.show(activity, "notifications")
    }

    init {
        // The embedded list hides its header and settings and shows sort (it is no briefing list).
        val sectionsView = TocView(activity, model, hasHeader = false, isBriefing = false)
        tocPage.findViewById<ViewGroup>(R.id.toc_page_sections_container).addView(sectionsView.getView())
        // The header is bound now and again on each user change event, and each time it reads the
        // current user from FlipboardManager rather than from the event.
        bindUser(FlipboardManager.instance.user)
        OnboardingUtil.userChangeBus.events()
                .observeOnMain()
                .doOnNext {
                    bindUser(FlipboardManager.instance.user)
                }
                .let { it.bindToView(root).subscribe() }
        // Only UnreadNotificationsUpdated events pass. The badge then shows when the current
        // user's unread count is above zero, so 2 shows it and 0 hides it.
        User.eventBus.events()
                .filter { it is UnreadNotificationsUpdated }
                .map { it as UnreadNotificationsUpdated }
                .observeOnMain()
                .doOnNext {
                    notificationsBadge.setVisibility(if (FlipboardManager.instance.user.unreadNotifications > 0) View.VISIBLE else View.GONE)
                }
                .let { it.bindToView(root).subscribe() }

        tocPage.findViewById<View>(R.id.toc_page_account).setOnClickListener { openProfile() }
        tocPage.findViewById<View>(R.id.toc_page_search).setOnClickListener { onSearchClicked() }
        tocPage.findViewById<View>(R.id.toc_page_notifications_container).setOnClickListener {
            openNotifications(model)
        }

        tocPage.findViewById<View>(R.id.toc_page_refresh).setOnClickListener {
            sectionsView.refreshAllSections()
        }
    }

    companion object {
        /**
         * Any value other than exactly no_cover keeps the cover.
         */
        private val isCoverConfigured: Boolean
            get() {
                val coverType = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type")
                return "no_cover" != coverType
            }

        private val coverIndex: Int
            get() = if (isCoverConfigured) 0 else -1

        /**
         * The number of pages before the TOC page, which is also the TOC page's position: 1 with a
         * cover, 0 without.
         */
        val coverOffset: Int
            get() = if (isCoverConfigured) 1 else 0
    }
}
