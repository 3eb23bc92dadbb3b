package flipboard.gui.section

import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipPagerAdapter
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Joiner
import flipboard.util.ImageLoader

/**
 * The flip pages of a section, one per [Group]: a bar with the section's title and menu over the
 * group's items stacked down the page.
 *
 * A tap on an item goes to [itemClickListener] with the item as the view's tag, a menu choice to
 * [menuListener], a tap on the title to [titleClickListener], and a tap on the name of the franchise
 * a page shows to [onGroupSelected]. [onPageBuilt] hears of every page built. Without
 * [showToolbar] the pages have no bar, without [showMenu] the bar has no menu, and a section opened
 * from another app gets a close button instead of a back button. Pages of the home tab
 * ([isHomeTab]) have neither, as the home screen is the way back.
 */
class SectionAdapter(
        private val activity: FlipboardActivity,
        val section: Section,
        private val itemClickListener: View.OnClickListener,
        private val menuListener: Toolbar.OnMenuItemClickListener,
        private val titleClickListener: View.OnClickListener,
        private val onPageBuilt: () -> Unit,
        navFrom: String,
        private val showToolbar: Boolean,
        private val showMenu: Boolean,
        private val launchedFromOtherApp: Boolean,
        private val sectionStats: SectionEvents,
        private val isHomeTab: Boolean,
        private val onGroupSelected: (Group) -> Unit
) : FlipPagerAdapter() {

    /**
     * The pages the pager shows, one per group, in page order; only [update] replaces them.
     */
    var groups: List<Group> = emptyList()
        private set

    /**
     * Swaps in the whole list at once and tells the pager its data changed, so it asks for its
     * pages again.
     */
    fun update(groups: List<Group>) {
        this.groups = groups
        notifyDataSetChanged()
    }

    fun pageCount(): Int = groups.size

    override fun getCount(): Int = groups.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val group = groups[position]
        val page = LinearLayout(container.context)
        page.orientation = LinearLayout.VERTICAL
        page.setBackgroundColor(activity.resources.getColor(R.color.section_page_background, activity.theme))
        // On the home tab the first page takes padding in place of a bar; its later pages still
        // get a bar when showToolbar is set.
        if (isHomeTab && position == 0) {
            // The home's title strip, which names the section, lies over the first page.
            val res = activity.resources
            page.setPadding(0, res.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height) + res.getDimensionPixelSize(R.dimen.home_carousel_header_bottom_margin), 0, 0)
        } else if (showToolbar) {
            page.addView(createToolbar(group), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        val inflater = LayoutInflater.from(container.context)
        // Each item gets height 0 and weight 1, so the items share the page evenly: three items
        // take a third each. An empty group gives a page with only its bar.
        for (item in group.items) {
            page.addView(createItemView(inflater, page, item), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // Lets code holding a page view read back the group it shows.
        page.tag = group
        container.addView(page)
        // Called after the page is in the container, once per page built, including pages built
        // again.
        onPageBuilt()
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the page view that instantiateItem returned.
        container.removeView(obj as View)
    }

    /**
     * instantiateItem returns the page view itself as the page's key, so the two match only by
     * identity.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    private fun createToolbar(group: Group): Toolbar {
        val toolbar = Toolbar(activity)
        toolbar.title = section.title
        // The title view exists once a title is set; it opens the section switcher.
        for (i in 0 until toolbar.childCount) {
            (toolbar.getChildAt(i) as? TextView)?.setOnClickListener(titleClickListener)
        }
        // Only the children of a franchise carry a parentGroup, and a franchise's items fill pages
        // of their own, so the first item stands for the whole page.
        val franchise = group.items.firstOrNull()?.parentGroup
        if (franchise != null && franchise.title != null) {
            toolbar.subtitle = franchise.title
            // The subtitle view is found by its text; a title equal to the franchise's title would
            // take this listener too, in place of titleClickListener.
            for (i in 0 until toolbar.childCount) {
                val child = toolbar.getChildAt(i) as? TextView ?: continue
                if (child.text == franchise.title) {
                    child.setOnClickListener {
                        // Counts toward the tap_count of the visit's exit event.
                        sectionStats.clickCount++
                        onGroupSelected(group)
                    }
                }
            }
        }
        if (!isHomeTab) {
            // Both icons lead to the same back handling; only the look differs.
            toolbar.setNavigationIcon(if (launchedFromOtherApp) R.drawable.abc_ic_clear_material else R.drawable.abc_ic_ab_back_material)
            toolbar.setNavigationOnClickListener { activity.handleBackNavigation() }
        }
        if (showMenu) {
            // The full menu is inflated first, then prepareMenu hides what does not apply.
            toolbar.inflateMenu(R.menu.section_menu)
            prepareMenu(toolbar.menu)
            toolbar.setOnMenuItemClickListener(menuListener)
        }
        return toolbar
    }

    /** Offers only the actions that apply to this section and to the reader's relation to it. */
    private fun prepareMenu(menu: Menu) {
        val user = FlipboardManager.instance.user
        val remoteId = section.remoteId
        // Also false when the section has no author.
        val isOwnProfile = section.authorUserId == user.uid
        // Shown only while the section is not among the reader's own sections.
        menu.findItem(R.id.section_flip_into).isVisible = user.sections.none { it.remoteId == remoteId }
        menu.findItem(R.id.menu_flip_compose).isVisible = section.magazineTarget != null || section.isCommunityGroup
        menu.findItem(R.id.section_edit_magazine).isVisible = user.magazines.any { it.remoteid == remoteId }
        menu.findItem(R.id.section_remove_self_as_contributor).isVisible = user.contributorMagazines.any { it.remoteid == remoteId }
        menu.findItem(R.id.section_group_members).isVisible = section.isCommunity || section.isCommunityGroup
        // Block and report need a known author who is not the reader.
        val isOtherProfile = section.authorUserId != null && !isOwnProfile
        menu.findItem(R.id.section_block_user_toggle).apply {
            isVisible = isOtherProfile
            // The title follows the current block state, so the same item blocks or unblocks.
            setTitle(if (section.isBlocked) R.string.section_menu_unblock_user else R.string.section_menu_block_user)
        }
        menu.findItem(R.id.section_report_user).isVisible = isOtherProfile
        // Unlike block and report, this needs no author, only a profile section link.
        menu.findItem(R.id.section_mute_user).isVisible = !isOwnProfile && section.meta.profileSectionLink != null
    }

    private fun createItemView(inflater: LayoutInflater, page: ViewGroup, item: FeedItem): View {
        // The follow suggestions card binds itself; it gets no tag and no item click listener.
        if (item.type == ValidItem.TYPE_FOLLOW_DISCOVERY) {
            val card = inflater.inflate(R.layout.item_follow_discovery_list, page, false) as FollowDiscoveryListView
            card.sectionViewUsageTracker = sectionStats
            card.bind(section, item)
            return card
        }
        val view = inflater.inflate(R.layout.section_page_item, page, false)
        bindItemView(view, item)
        // itemClickListener finds the tapped item through this tag.
        view.tag = item
        val ad = item.flintAd
        // A tap on an ad opens the advertiser's page and counts as the ad's click.
        view.setOnClickListener(if (item.isNativeAd && ad != null) View.OnClickListener {
            val content = item.primaryItem
            AdManager2.openAdLink(activity, section, ad, content.sourceURL)
            AdManager2.trackAdClick(content.clickValue, content.clickTrackingUrls, ad, false)
        } else itemClickListener)
        // The item's menu: like, flip, share, report ...
        view.findViewById<View>(R.id.section_page_item_overflow)!!.setOnClickListener { button ->
            ItemReportMenu.showItemOverflowMenu(activity, button, item, section, showLike = true, showFlip = true)
        }
        return view
    }

    companion object {
        /** Fills an item view (layout section_page_item) with the item's image, title and source. */
        @JvmStatic
        fun bindItemView(view: View, item: FeedItem) {
            // The layout must contain all three views, or these throw.
            val imageView = view.findViewById<ImageView>(R.id.section_page_item_image)!!
            val titleView = view.findViewById<TextView>(R.id.section_page_item_title)!!
            val sourceView = view.findViewById<TextView>(R.id.section_page_item_source)!!
            val image = item.availableImage
            if (image != null) {
                imageView.visibility = View.VISIBLE
                ImageLoader.with(view.context).load(image).into(imageView)
            } else {
                // Hidden rather than left empty, so the text takes the whole row.
                imageView.visibility = View.GONE
            }
            // An ad shows the story it promotes, with its sponsor, as the package feed's ad rows do.
            val content = item.primaryItem
            titleView.text = SectionTitles.getItemTitle(content)
            // The first present wins: "sponsored by" the advertiser, then the author's name, then
            // the source domain.
            val source = content.advertiserName?.let { Joiner.format(view.context.getString(R.string.package_ad_sponsored_by_format), it) } ?: content.authorDisplayName ?: content.sourceDomain
            sourceView.text = source
            // Hidden when null or blank, so no empty line is left.
            sourceView.visibility = if (source.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }
}
