package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.findActivity

/**
 * A full-page ad put between the pages of an article (layout item_ad): the ad's picture; a tap opens
 * the ad's link.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Set by both bind and setItem. The click handler reads it at tap time, so the latest section
     * is used.
     */
    var section: Section? = null
        private set
    /** The item whose pages the ad is shown between. */
    var item: FeedItem? = null
        private set

    fun bind(section: Section?, holder: AdManager2.AdHolder) {
        this.section = section
        val asset = holder.asset
        // Throws if the inflated layout has no item_ad_image.
        val picture = findViewById<ImageView>(R.id.item_ad_image)!!
        ImageLoader.with(context).load(asset?.url).into(picture)
        setOnClickListener {
            // A tap does nothing when the view is not in a FlipboardActivity.
            val activity = context.findActivity() as? FlipboardActivity ?: return@setOnClickListener
            // The asset's click value wins. The ad's own value is used when the asset or its value
            // is missing.
            AdManager2.openAdLink(activity, this.section, holder.ad, asset?.click_value ?: holder.ad.click_value)
        }
    }

    /** Marks the page as a video ad when the ad carries a video. */
    fun setVideoInfo(ad: Ad) {
        findViewById<View>(R.id.item_ad_video_label)!!.visibility = if (ad.item?.isVideo == true) View.VISIBLE else View.GONE
    }

    fun setItem(section: Section?, item: FeedItem?) {
        this.section = section
        this.item = item
    }
}
