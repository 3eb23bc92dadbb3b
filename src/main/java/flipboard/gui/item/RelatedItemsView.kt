/*
 * Builds a vertical page in a single call to create: a header with the given title, then one
 * SimplePostItemView per item. Each row gets the navigation source and the section, and the item
 * the page relates to is kept in relatedTo, which only this class can set.
 */
package flipboard.gui.item

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.app.flipview.DetailView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The page after an article with a few items related to it, each a [SimplePostItemView] that opens
 * its item.
 */
class RelatedItemsView(context: Context) : LinearLayout(context), DetailView {
    var relatedTo: FeedItem? = null
        private set

    override fun getView(): View = this

    companion object {
        @JvmStatic
        fun create(context: Context, title: String?, items: List<FeedItem>, section: Section?, relatedTo: FeedItem?, navFrom: String?): RelatedItemsView {
            val view = RelatedItemsView(context)
            view.orientation = VERTICAL
            view.relatedTo = relatedTo
            val header = TextView(context)
            // A null title falls back to the related_items_title string.
            header.text = title ?: context.getString(R.string.related_items_title)
            view.addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            for (item in items) {
                val row = SimplePostItemView(context)
                row.setFrom(navFrom)
                row.bind(section, item)
                // Zero height with weight 1 splits the height left below the header evenly, so
                // three items get a third each.
                view.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            }
            return view
        }
    }
}
