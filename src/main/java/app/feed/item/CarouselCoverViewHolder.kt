/*
 * Lays out the carousel items as equal-width cards in one horizontal row. Each card shows a
 * picture a third of the screen width tall, a bold title and the publisher. Tapping a card passes
 * its item and the card's view to the handler.
 */
package app.feed.item

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader

/**
 * The first three stories of a curated feed side by side, the one with the largest picture
 * first; a tap opens the story.
 */
class CarouselCoverViewHolder(parent: ViewGroup, private val section: Section, private val actionHandler: SectionContainer.ItemActionHandler)
    : PackageViewHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }) {

    override fun bind(packageItem: PackageItem) {
        val carousel = packageItem as CarouselCoverItem
        val layout = itemView as LinearLayout
        // The holder is recycled, so the cards from the previous bind are cleared before new ones
        // are added.
        layout.removeAllViews()
        for (wrapper in carousel.carouselItems) {
            val card = rowLayout(layout.context)
            val image = FLMediaView(layout.context)
            // Example: a 1080 px wide screen gives pictures 360 px tall.
            card.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layout.resources.displayMetrics.widthPixels / 3))
            val imageValue = wrapper.image
            if (imageValue != null) {
                ImageLoader.with(layout.context).load(imageValue).into(image)
            } else {
                // Without a picture the view is hidden, so the title moves up. The media view is
                // made new on each bind, so no hidden state carries over.
                image.visibility = View.GONE
            }
            val title: TextView = card.addText(14f, true)
            title.text = wrapper.title
            card.addText(12f).text = wrapper.publisherName
            card.setOnClickListener { actionHandler.onClickItem(wrapper.item, it) }
            // A width of 0 with weight 1 shares the row evenly, so three cards each take a third.
            layout.addView(card, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
