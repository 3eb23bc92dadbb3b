package flipboard.gui

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.VideoView
import flipboard.app.R
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.AdManager2
import flipboard.service.Section

/**
 * A video ad that floats over the list and keeps playing while the reader scrolls; it reports its
 * impression when it starts and a tap opens the advertiser.
 */
class PersistentVideoAdView(context: Context, layoutId: Int) : FrameLayout(context) {
    private val videoView: VideoView
    private val labelView: TextView

    init {
        // Attached to this frame, so the inflated views become its children.
        LayoutInflater.from(context).inflate(layoutId, this, true)
        videoView = findViewById(R.id.persistent_video_ad_video)
        labelView = findViewById(R.id.persistent_video_ad_label)
    }

    /** Plays [ad]'s video, from its start when [autoPlay]. */
    fun bind(adManager: AdManager, section: Section, ad: Ad, autoPlay: Boolean) {
        val item = ad.item
        // Falls back to the item title when there is no advertiser name.
        labelView.text = item?.advertiserName ?: item?.title
        val url = item?.h264URL
        // Without a video URL nothing plays, but the label and the click are still bound.
        if (url != null) {
            videoView.setVideoURI(Uri.parse(url))
            // The impression is counted when the video is prepared, even when autoPlay is false.
            videoView.setOnPreparedListener {
                AdManager.markPersistentVideoSeen()
                adManager.trackImpression(ad, ad.impression_tracking_urls, AdManager2.AdEvent.IMPRESSION)
            }
            if (autoPlay) {
                videoView.start()
            }
        }
        setOnClickListener { AdManager2.trackAdClick(ad.click_value, ad.click_tracking_urls, ad, adManager.persistentVideo) }
    }
}
