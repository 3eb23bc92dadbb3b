package app.feed.item

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import app.util.getThemeColor

/** A vertical row of the list with the rows' padding. */
internal fun rowLayout(context: Context): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    // The same dimension pads all four sides.
    val padding = resources.getDimensionPixelSize(R.dimen.package_item_padding)
    setPadding(padding, padding, padding, padding)
    // The row lives in a RecyclerView, so it needs that list's own layout params.
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/** A line of text of the rows, [sizeSp] large, bold when [bold]. */
internal fun LinearLayout.addText(sizeSp: Float, bold: Boolean = false): TextView = TextView(context).also {
    it.textSize = sizeSp
    it.setTextColor(context.getThemeColor(R.attr.textPrimary))
    if (bold) {
        // Keeps the current typeface and only adds bold to it.
        it.setTypeface(it.typeface, Typeface.BOLD)
    }
    addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}
