/*
 * Shows followable sections in rows. setSections replaces the adapter's own list and redraws every
 * row. Each row is inflated from followers_list_row, and a FollowButton is appended in code and
 * kept by its holder. bind fills the texts, loads the avatar and points the button at the section.
 * A row tap launches the section with navFrom, or "follow_list" when that is null.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * Rows of sections (people or topics) the user may follow: picture, title and description, and a
 * follow button. A tap on a row opens its section, reported as coming from [navFrom].
 */
class FollowRowAdapter(private val navFrom: String?) : RecyclerView.Adapter<FollowRowAdapter.Holder>() {
    private val sections = ArrayList<Section>()

    /**
     * The sections are copied, so later changes to the caller's list do not reach the adapter
     * until this is called again.
     */
    fun setSections(sections: List<Section>) {
        this.sections.clear()
        this.sections.addAll(sections)
        notifyDataSetChanged()
    }

    override fun getItemCount() = sections.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val row = LayoutInflater.from(parent.context).inflate(R.layout.followers_list_row, parent, false) as LinearLayout
        // One button is made per holder and reused across rebinds, and setSection retargets it
        // each time.
        val button = FollowButton(parent.context)
        button.setFrom(navFrom)
        row.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return Holder(row, button)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(sections[position])

    inner class Holder(itemView: View, private val followButton: FollowButton) : RecyclerView.ViewHolder(itemView) {
        private val avatarView: ImageView = itemView.findViewById<ImageView>(R.id.followers_list_row_avatar)!!
        private val nameView: TextView = itemView.findViewById<TextView>(R.id.followers_list_row_name)!!
        private val descriptionView: TextView = itemView.findViewById<TextView>(R.id.followers_list_row_description)!!

        fun bind(section: Section) {
            nameView.text = section.title
            descriptionView.text = section.description
            descriptionView.visibility = if (section.description.isNullOrEmpty()) View.GONE else View.VISIBLE
            // The default avatar is set first so a recycled row never keeps the previous row's
            // picture when this section has no imageUrl.
            avatarView.setImageResource(R.drawable.avatar_default)
            section.imageUrl?.let { ImageLoader.with(itemView.context).placeholder(R.drawable.avatar_default).load(it).into(avatarView) }
            followButton.setSection(section)
            itemView.setOnClickListener { SectionNavigator.fromSection(section).launchActivity(itemView.context, navFrom ?: "follow_list") }
        }
    }
}
