package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.VideoActions
import flipboard.util.findActivity

/**
 * A video ad's page (layout item_video_ad): its still; a tap plays the ad in the video player, which
 * reports its playback with the ad's metric values and the quartiles already fired ([firedImpressions]).
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    @JvmOverloads
    fun setItem(section: Section?, item: FeedItem, firedImpressions: BooleanArray? = null) {
        val still = findViewById<ImageView>(R.id.item_video_ad_image)!!
        ImageLoader.with(context).load(item.availableImage).into(still)
        // The player looks the ad up by id in its section.
        section?.addPlacedAd(item)
        // section and firedImpressions are captured now, and the same array goes to the player on
        // every tap.
        setOnClickListener {
            // A tap does nothing when no activity can be found.
            val activity = context.findActivity() ?: return@setOnClickListener
            VideoActions.openVideo(activity, section?.remoteId, item.metricValues, item, firedImpressions, "detail", true)
        }
    }
}
