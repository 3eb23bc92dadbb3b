package flipboard.gui.section

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.service.Section

/**
 * Stands in for an item while its section loads to find it: a spinner, then, when the item is not
 * found, a line saying so. [fullscreen] screens show no title line.
 */
class SectionDetailView(context: Context, val section: Section, val navFrom: String?, fullscreen: Boolean) : FrameLayout(context) {
    private val progress = ProgressBar(context)
    private val message = TextView(context)

    init {
        // The spinner and the message share the center; the show methods keep only one of them
        // visible.
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(message, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        if (!fullscreen) {
            val title = TextView(context)
            title.text = section.title
            // Pinned to the top, over the centered spinner or message.
            addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        }
        // Hidden until showNoContent; the spinner shows from the start.
        message.visibility = View.GONE
    }

    fun showLoading() {
        message.visibility = View.GONE
        progress.visibility = View.VISIBLE
    }

    fun showNoContent() {
        progress.visibility = View.GONE
        message.setText(R.string.detail_item_not_found)
        message.visibility = View.VISIBLE
    }
}
