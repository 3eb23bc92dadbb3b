package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.gms.ads.doubleclick.PublisherAdView
import flipboard.model.FeedItem
import flipboard.service.AdManager2

/**
 * Shows a loaded DFP banner (MRAID) ad centred in the page, with an optional tap button under it
 * that carries the ad's call to action.
 */
class DfpBannerView(context: Context) : FrameLayout(context) {

    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    private val tapButton = Button(context).apply { visibility = View.GONE }
    private var publisherAdView: PublisherAdView? = null
    private var fromBriefing = false

    init {
        // The button is added first. Banners are inserted at index 0, so the button always stays
        // below them.
        content.addView(tapButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(content, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Whether the ad was served to the briefing app; its clicks are reported as such. */
    fun setFromBriefing(fromBriefing: Boolean) {
        this.fromBriefing = fromBriefing
    }

    /** Puts the banner in this view, above the tap button, in place of an earlier one. */
    fun setPublisherAdView(adView: PublisherAdView) {
        // Only one banner at a time: the old one is taken out. A view can have one parent only, so
        // the new banner is also detached from any earlier container.
        publisherAdView?.let { content.removeView(it) }
        (adView.parent as? ViewGroup)?.removeView(adView)
        publisherAdView = adView
        content.addView(adView, 0, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Shows the tap button, labelled with the item's call to action, when there is an action for it;
     * a tap reports the ad click and runs the action. Without an action or a label the button stays
     * hidden and only the banner itself takes taps.
     */
    fun setupTapButton(onTap: View.OnClickListener?, item: FeedItem) {
        val label = item.callToActionText
        // Either one missing hides the button and drops its listener, so a reused view keeps no
        // earlier ad's action.
        if (onTap == null || label.isNullOrBlank()) {
            tapButton.visibility = View.GONE
            tapButton.setOnClickListener(null)
            return
        }
        tapButton.text = label
        tapButton.visibility = View.VISIBLE
        // The click is tracked before the action runs, with fromBriefing as it is at tap time.
        tapButton.setOnClickListener { view ->
            AdManager2.trackAdClick(item.clickValue, item.clickTrackingUrls, item.flintAd, fromBriefing)
            onTap.onClick(view)
        }
    }
}
