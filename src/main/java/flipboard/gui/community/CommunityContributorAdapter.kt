/*
 * Shows Commentary authors as RecyclerView rows, each with an avatar, name, description and follow
 * button. Authors arrive in batches through addContributors, which appends them and redraws the
 * whole list. Binding the last row fires the bottom-reached callback, so the owner can load and
 * append the next batch. The tab string only picks the avatar border color: brand red for
 * "experts", white for any other value.
 */
package flipboard.gui.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.toolbox.PrefReader
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTitles
import flipboard.model.Commentary
import flipboard.service.Section

class CommunityContributorAdapter(private val activity: FlipboardActivity, private val tabString: String) : RecyclerView.Adapter<CommunityContributorAdapter.ContributorViewHolder>() {
    /**
     * Never mutated in place: each += builds a new read-only list that replaces this one.
     */
    private var contributors = emptyList<Commentary>()
    private var onBottomReached: (() -> Unit)? = null

    /**
     * Passing null removes the listener, so reaching the bottom then does nothing.
     */
    fun setOnBottomReached(listener: (() -> Unit)?) {
        onBottomReached = listener
    }

    override fun getItemCount() = contributors.size

    fun addContributors(contributorList: List<Commentary>) {
        contributors += contributorList
        // A full refresh rather than a range insert, so every visible row is rebound, even when
        // the appended list is empty.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ContributorViewHolder(parent)

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Looked up on every bind, though it only depends on the tab string fixed at construction.
        val colorRes = if (tabString == "experts") R.color.brand_red else R.color.white
        holder.bind(contributors[position], PrefReader.getColor(activity, colorRes))
        // Fires whenever the last row is bound, including re-binds while scrolling, so the
        // listener may run several times for one batch. With a single item, binding position 0
        // already triggers it.
        if (position == contributors.size - 1) onBottomReached?.invoke()
    }

    class ContributorViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.community_group_contributor_item,
                    parent, false)) {

        private val titleTextView: TextView by bindView(R.id.community_group_contributor_item_title)

        private val subtitleTextView: TextView by bindView(R.id.community_group_contributor_item_subtitle)

        private val avatarImageView: FLMediaView by bindView(R.id.community_group_contributor_item_avatar)

        private val followButton: FollowButton by bindView(R.id.community_group_contributor_item_follow_button)

        private val avatarSize: Int by bindDimen(R.dimen.recommended_user_avatar_size)

        private val borderThicknessPx: Int by bindDimen(R.dimen.facepile_border_thickness)

        /**
         * Text is always set; without an author section link the follow button is hidden and the
         * row click cleared, so a recycled holder keeps nothing of the previous author's.
         */
        fun bind(commentary: Commentary, color: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription

            // Asks for a square URL sized to the avatar. A missing author image leaves the URL
            // null.
            val imageUrl = commentary.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            SectionTitles.loadAvatar(itemView.context,
                    null,
                    imageUrl,
                    avatarImageView,
                    avatarSize,
                    borderThicknessPx,
                    color
            )

            val link = commentary.findAuthorSectionLink()
            followButton.visibility = if (link != null) View.VISIBLE else View.GONE
            if (link != null) {
                followButton.setFrom("group_member_list")
                // A fresh Section is built from the link on every bind, and both the follow button
                // and the row click share it.
                val section = Section(link)
                followButton.setSection(section)

                itemView.setOnClickListener {
                    SectionNavigator.fromSection(section)
                            .launchActivity(itemView.context, "group_member_list")
                }
            } else {
                itemView.setOnClickListener(null)
            }
        }
    }
}
