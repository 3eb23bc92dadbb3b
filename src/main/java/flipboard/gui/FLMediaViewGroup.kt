package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.model.ValidImage
import flipboard.util.ImageLoader

/**
 * Shows up to three pictures of a story side by side, the first one larger.
 */
class FLMediaViewGroup @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** One thing the group shows. */
    sealed class MediaItem {
        class Image(val image: ValidImage) : MediaItem()
    }

    init {
        orientation = HORIZONTAL
    }

    /**
     * Shows [items]; [placeholderResId] is drawn while a picture loads and [onClick] is called with
     * the index of a tapped picture.
     */
    fun setItems(items: List<MediaItem>, placeholderResId: Int?, onClick: ((Int) -> Unit)?) {
        // Old views go each call, along with their click listeners.
        removeAllViews()
        // At most three views. Items past the third are dropped.
        items.take(3).forEachIndexed { index, item ->
            val mediaView = FLMediaView(context)
            // Widths go by weight. With two or more items the first takes 2 shares (2:1:1 for
            // three, 2:1 for two), and a single item fills the row.
            addView(mediaView, LayoutParams(0, LayoutParams.MATCH_PARENT, if (index == 0 && items.size > 1) 2f else 1f))
            if (onClick != null) {
                // The index is the position among the shown items.
                mediaView.setOnClickListener { onClick(index) }
            }
            when (item) {
                is MediaItem.Image -> {
                    val request = ImageLoader.with(context)
                    placeholderResId?.let { request.placeholder(it) }
                    request.load(item.image).into(mediaView)
                }
            }
        }
    }
}
