package flipboard.gui.board

import android.content.Context
import flipboard.app.R
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

/**
 * The rows of the topic picker list. Topics are laid out in rows of at most [maxPerRow] tags,
 * as many as fit the screen's width; [setState] chooses whether the list shows those rows, a
 * loading row, or nothing.
 */
class TopicList(private val context: Context, private val maxPerRow: Int) {

    enum class State {
        LOADING,
        TOPICS_LIST,
        HIDE_ALL
    }

    sealed class Row(val viewType: Int) {
        object Loading : Row(VIEW_TYPE_LOADING)

        class Topic(val topics: List<TopicInfo>) : Row(VIEW_TYPE_TOPICS)
    }

    private var state = State.HIDE_ALL
    private var topicRows: List<Row> = emptyList()

    var rows: List<Row> = emptyList()
        private set

    fun setTopics(topics: List<TopicInfo>) {
        topicRows = layoutRows(topics)
        // Re-applies the current state, so new topics show at once only in TOPICS_LIST. In any
        // other state they are kept until setState picks that list.
        setState(state)
    }

    fun setState(state: State) {
        this.state = state
        rows = when (state) {
            State.LOADING -> listOf(Row.Loading)
            State.TOPICS_LIST -> topicRows
            State.HIDE_ALL -> emptyList()
        }
    }

    private fun layoutRows(topics: List<TopicInfo>): List<Row> {
        val res = context.resources
        // The usable row width is the screen width minus the padding on both sides.
        val available = res.displayMetrics.widthPixels - 2 * res.getDimensionPixelSize(R.dimen.topic_row_padding)
        val spacing = res.getDimensionPixelSize(R.dimen.topic_tag_spacing)
        val measurer = TopicTagView(context)
        val result = ArrayList<Row>()
        var current = ArrayList<TopicInfo>()
        var usedWidth = 0
        for (topic in topics) {
            // Each tag's width includes its spacing. With tags of 200 and 150 and spacing 10, the
            // row uses 370.
            val width = measurer.measureTagWidth(topic.title) + spacing
            // A row takes at least one topic, however wide.
            if (current.isNotEmpty() && (current.size == maxPerRow || usedWidth + width > available)) {
                result.add(Row.Topic(current))
                current = ArrayList()
                usedWidth = 0
            }
            current.add(topic)
            usedWidth += width
        }
        // Adds the last, partly filled row. An empty topic list gives no rows.
        if (current.isNotEmpty()) {
            result.add(Row.Topic(current))
        }
        return result
    }

    companion object {
        const val VIEW_TYPE_TOPICS = 0
        const val VIEW_TYPE_LOADING = 1
    }
}
