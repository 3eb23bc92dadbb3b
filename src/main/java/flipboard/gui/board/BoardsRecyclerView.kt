package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.TopicInfo

/**
 * The list of topics a board can be made from, closed by a row for a board the user builds from
 * sources of their own choosing. A tap on a row hands its topic to the click listener.
 */
class BoardsRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    /**
     * The row for a board built from chosen sources rather than a suggested topic; it carries no
     * root topic.
     */
    class CustomBoardInfo(title: String) : TopicInfo() {
        init {
            this.title = title
        }
    }

    private val topics = ArrayList<TopicInfo>()
    private var onTopicClickListener: ((TopicInfo) -> Unit)? = null

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = TopicsAdapter()
        // Runs setTopics once at creation, so the custom-board row shows even before any topics
        // are given.
        setTopics(emptyList())
    }

    fun setOnTopicClickListener(listener: (TopicInfo) -> Unit) {
        onTopicClickListener = listener
    }

    fun setTopics(topics: List<TopicInfo>) {
        this.topics.clear()
        this.topics.addAll(topics)
        // The custom-board row is appended on every call, so it always closes the list: n topics
        // give n + 1 rows.
        this.topics.add(CustomBoardInfo(context.getString(R.string.create_custom_board)))
        adapter?.notifyDataSetChanged()
    }

    private inner class TopicsAdapter : Adapter<TopicHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicHolder {
            return TopicHolder(LayoutInflater.from(parent.context).inflate(R.layout.boards_recycler_row, parent, false))
        }

        override fun onBindViewHolder(holder: TopicHolder, position: Int) {
            holder.bind(topics[position])
        }

        override fun getItemCount() = topics.size
    }

    private inner class TopicHolder(itemView: View) : ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.boards_recycler_row_title)

        fun bind(topic: TopicInfo) {
            // The custom row shows its title as it is, and topic rows get a "#" in front, so
            // "News" shows as "#News".
            titleView.text = if (topic is CustomBoardInfo) topic.title else "#${topic.title}"
            // The listener is read at tap time, so one set after binding still applies. With no
            // listener a tap does nothing.
            itemView.setOnClickListener { onTopicClickListener?.invoke(topic) }
        }
    }
}
