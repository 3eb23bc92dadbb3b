/*
 * Builds one horizontal, centred row of a fixed number of tag views, sized to span a
 * RecyclerView's width. All the tags are created up front, so a binder can fill or hide them by
 * index.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.gui.TopicTagView

/**
 * One row of the topic picker: [tagCount] topic tags side by side, centred; tags without a topic
 * are hidden by the row's binder.
 */
class TopicRowView(context: Context, tagCount: Int) : LinearLayout(context) {
    val topicTagViews: List<TopicTagView>

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val rowPadding = resources.getDimensionPixelSize(R.dimen.topic_row_padding)
        // The top and bottom padding are each half of the side padding.
        setPadding(rowPadding, rowPadding / 2, rowPadding, rowPadding / 2)
        val halfSpacing = resources.getDimensionPixelSize(R.dimen.topic_tag_spacing) / 2
        topicTagViews = List(tagCount) {
            val tag = TopicTagView(context)
            val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Each tag gets half the spacing on either side, so neighbouring tags sit one full
            // spacing apart; e.g. a spacing of 8 gives 4 + 4.
            params.setMargins(halfSpacing, 0, halfSpacing, 0)
            addView(tag, params)
            tag
        }
    }
}
