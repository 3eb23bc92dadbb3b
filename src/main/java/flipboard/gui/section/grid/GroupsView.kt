/*
 * Shows the user's groups (magazines) in a RecyclerView that it creates itself. setGroups copies
 * the given list into a private backing list and redraws every row. The adapter reads its rows
 * from that list. Each row shows a title and image and opens the group on a tap.
 */
package flipboard.gui.section.grid

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Magazine
import flipboard.util.ImageLoader
import flipboard.util.IntentUtil

/**
 * The list of community groups the user belongs to, shown in the profile's groups tab; a tap
 * opens the group.
 */
class GroupsView(private val activity: FlipboardActivity) {
    val view = RecyclerView(activity)
    private val groups = ArrayList<Magazine>()

    init {
        view.layoutManager = LinearLayoutManager(activity)
        view.adapter = GroupsAdapter()
    }

    fun setGroups(groups: List<Magazine>) {
        // The groups are copied rather than kept by reference, so later changes to the caller's
        // list do not reach the adapter without a notify.
        this.groups.clear()
        this.groups.addAll(groups)
        view.adapter?.notifyDataSetChanged()
    }

    fun scrollToTop() {
        view.smoothScrollToPosition(0)
    }

    private inner class GroupsAdapter : RecyclerView.Adapter<GroupHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupHolder {
            return GroupHolder(LayoutInflater.from(parent.context).inflate(R.layout.groups_view_row, parent, false))
        }

        override fun onBindViewHolder(holder: GroupHolder, position: Int) {
            holder.bind(groups[position])
        }

        override fun getItemCount() = groups.size
    }

    private inner class GroupHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findViewById(R.id.groups_view_row_image)
        private val titleView: TextView = itemView.findViewById(R.id.groups_view_row_title)

        fun bind(group: Magazine) {
            titleView.text = group.title
            // Clears the recycled row's previous picture so it does not show while the new image
            // loads.
            imageView.setImageDrawable(null)
            ImageLoader.with(activity).load(group.image).into(imageView)
            // Opens the tapped group with "profile" as the origin.
            itemView.setOnClickListener { IntentUtil.openMagazine(activity, group, "profile") }
        }
    }
}
