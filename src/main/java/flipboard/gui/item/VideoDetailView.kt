package flipboard.gui.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.util.ImageLoader

/**
 * A video item's page (layout detail_item_video): its still and title; a tap on the still hands the
 * video to the player (DetailActivity.onDetailImageClicked).
 */
class VideoDetailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * The layout must already be inflated into this view; the !! lookups throw otherwise.
     */
    fun setItem(item: FeedItem) {
        val still = findViewById<ImageView>(R.id.detail_video_image)!!
        // The item is kept as the still's tag, so a tap handler on the still can read it from the
        // view.
        still.tag = item
        ImageLoader.with(context).load(item.availableImage).into(still)
        findViewById<TextView>(R.id.detail_video_title)!!.text = item.title
    }
}
