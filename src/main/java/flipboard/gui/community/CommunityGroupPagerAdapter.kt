/*
 * Two-page pager: page 0 lists all group members and page 1 lists experts. Each page is a vertical
 * RecyclerView backed by its own CommunityContributorAdapter. Both lists are built once in the
 * constructor and reused. instantiateItem adds the existing view to the container and destroyItem
 * only removes it, so loaded items and scroll position survive paging. Callers append data through
 * addMembers and addExperts and learn when to fetch more through the two bottom-reached setters.
 */
package flipboard.gui.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import flipboard.app.R
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.util.activity

class CommunityGroupPagerAdapter(private val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * The tab string "experts" is what gives the experts list its red avatar border; "members"
     * falls back to white.
     */
    private val membersAdapter = CommunityContributorAdapter(activity, "members")
    private val expertsAdapter = CommunityContributorAdapter(activity, "experts")
    private val membersView: RecyclerView
    private val expertsView: RecyclerView

    init {
        membersView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
            adapter = membersAdapter
        }

        expertsView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
            adapter = expertsAdapter
        }
    }

    fun addExperts(experts: List<Commentary>) = expertsAdapter.addContributors(experts)

    fun addMembers(members: List<Commentary>) = membersAdapter.addContributors(members)

    /**
     * Each page object is the RecyclerView itself, so an equality check identifies it.
     */
    override fun isViewFromObject(view: View, item: Any) = view == item

    override fun getCount() = 2

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    /**
     * Any position other than 0 maps to experts; getCount keeps positions to 0 and 1.
     */
    override fun instantiateItem(container: ViewGroup, position: Int) = when (position) {
        0 -> membersView
        else -> expertsView
    }.also { container.addView(it) }

    override fun getPageTitle(position: Int) = when (position) {
        0 -> activity.resources.getString(R.string.community_group_all_members)
        else -> activity.resources.getString(R.string.community_group_experts)
    }

    fun setOnExpertsBottomReached(onExpertsBottomReached: () -> Unit) = expertsAdapter.setOnBottomReached(onExpertsBottomReached)
    fun setOnMembersBottomReached(onMembersBottomReached: () -> Unit) = membersAdapter.setOnBottomReached(onMembersBottomReached)
}
