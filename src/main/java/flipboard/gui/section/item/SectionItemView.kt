package flipboard.gui.section.item

import android.view.View
import flipboard.model.FeedItem
import flipboard.service.Section

/** A view that shows one item of a section. */
interface SectionItemView {
    fun bind(section: Section, item: FeedItem)

    fun getItem(): FeedItem?

    fun getView(): View

    /** Sets what one of the view's actions (like, share, ...) does when tapped. */
    fun setActionListener(action: Int, listener: View.OnClickListener?)

    fun isDismissible(): Boolean

    /** Called when the view comes on or goes off screen; returns whether it counts as shown. */
    fun trackShown(isShown: Boolean): Boolean
}
