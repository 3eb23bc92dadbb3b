package flipboard.gui.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.activities.DetailActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import it.sephiroth.android.library.imagezoom.ImageViewTouch

/**
 * An image shown whole on its own page, to zoom and pan; the toolbar above it offers the item's
 * actions (or saving a picture known by its URL only).
 */
class ImageDetailView private constructor(context: Context, val section: Section?, val item: FeedItem?, imageUrl: String?, title: String?) : FrameLayout(context) {
    private val image: ImageViewTouch

    constructor(context: Context, section: Section?, item: FeedItem) :
            this(context, section, item, item.availableImage?.let { it.xlargeURL ?: it.largeURL ?: it.originalURL }, item.title)

    /**
     * No item: the toolbar is set up without one and offers saving by URL.
     */
    constructor(context: Context, imageUrl: String?, title: String?) : this(context, null, null, imageUrl, title)

    init {
        View.inflate(context, R.layout.detail_item_image, this)
        // The layout must contain these ids; !! throws otherwise.
        image = findViewById<ImageViewTouch>(R.id.detail_image)!!
        findViewById<TextView>(R.id.detail_image_title)!!.text = title
        // The toolbar is set up only when the context is a DetailActivity.
        ImageLoader.with(context).load(imageUrl).fitCenter().into(image)
        (context as? DetailActivity)?.let { DetailActivity.setupToolbarOrSocialBar(this, item, it) }
    }

    fun setOnSingleTapListener(listener: ImageViewTouch.OnImageViewTouchSingleTapListener) {
        image.setSingleTapListener(listener)
    }
}
