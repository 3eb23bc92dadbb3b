package app.feed.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.util.setTextOrHide
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.service.AdManager
import flipboard.service.Section
import flipboard.toolbox.Joiner
import flipboard.util.ImageLoader

/** A frame for an ad's own view (a web ad, a video), which the holder takes from the placed ad. */
private fun adFrame(parent: ViewGroup): FrameLayout = FrameLayout(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}

/** Puts the ad's view into the row's frame, taking it from a row it was shown in before. */
private fun FrameLayout.showAdView(adView: View?) {
    // A recycled row is emptied first, so it never keeps the previous ad's view. A null view
    // leaves the frame empty.
    removeAllViews()
    if (adView != null) {
        (adView.parent as? ViewGroup)?.removeView(adView)
        // A view can have only one parent and addView throws otherwise, hence the removal from an
        // earlier row above.
        addView(adView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}

/** A web (MRAID) ad in the list; full-page ones take the height of the screen. */
class MraidAdViewHolder private constructor(parent: ViewGroup, private val adManager: AdManager, private val fullPage: Boolean) : PackageViewHolder(adFrame(parent)) {
    override fun bind(packageItem: PackageItem) {
        val adHolder = (packageItem as MraidAdItem).adHolder
        val frame = itemView as FrameLayout
        // Reset to 0 in the other case so the row sizes to its content.
        frame.minimumHeight = if (fullPage) frame.resources.displayMetrics.heightPixels else 0
        frame.showAdView(adHolder.webView)
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, fullPage: Boolean = false) = MraidAdViewHolder(parent, adManager, fullPage)
    }
}

/**
 * A video (VAST) ad in the list: the ad's player view, or, for an ad with none of its own, its still,
 * which plays it in the video player.
 */
class AdVastViewHolder private constructor(parent: ViewGroup, private val adManager: AdManager, private val section: Section) : PackageViewHolder(adFrame(parent)) {
    override fun bind(packageItem: PackageItem) {
        val adHolder = (packageItem as AdItem<*>).adHolder
        val frame = itemView as FrameLayout
        // The ad's own player view comes first, then its prepared view, then a still built from
        // the ad's item. With none of them the frame stays empty.
        frame.showAdView(adHolder.adView ?: adHolder.view ?: adHolder.ad.item?.let {
            (LayoutInflater.from(frame.context).inflate(R.layout.item_video_ad, frame, false) as VideoAdItemView).apply {
                minimumHeight = resources.getDimensionPixelSize(R.dimen.package_ad_item_height)
                setItem(section, it, adManager.getImpressionFlags(adHolder.ad))
            }
        })
    }

    companion object {
        fun create(parent: ViewGroup, adManager: AdManager, section: Section) = AdVastViewHolder(parent, adManager, section)
    }
}

/** The room a floating video ad leaves in the list, as high as the ad's view. */
class AdShadowViewHolder(parent: ViewGroup) : PackageViewHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.package_ad_item_height))
}) {
    override fun bind(packageItem: PackageItem) {
        val adView = (packageItem as AdItem<*>).adHolder.adView
        // A view not laid out yet reports 0, so the standard ad height stands in until the ad view
        // has a real height.
        val height = adView?.height?.takeIf { it > 0 } ?: itemView.resources.getDimensionPixelSize(R.dimen.package_ad_item_height)
        // The params are assigned again, not just changed, so the view requests a new layout with
        // the new height.
        itemView.layoutParams = itemView.layoutParams.also { it.height = height }
    }
}

/**
 * A native ad drawn by the app as a story card: the ad's picture, title and sponsor. While the
 * card is on screen the ad's measurement runs; it reports its impression once shown and a tap
 * opens the advertiser, all through [adEventHandler]. [isDfp] ads come from the ad network;
 * [maxHeight] is the most room the card may take.
 */
class ConstructedNativeAdViewHolder private constructor(parent: ViewGroup, private val adEventHandler: SectionContainer.AdActionListener, private val isDfp: Boolean, maxHeight: Int)
    : PackageViewHolder(rowLayout(parent.context)) {
    private val layout = itemView as LinearLayout
    private val sponsorView = layout.addText(12f)
    private val imageView = FLMediaView(parent.context).also {
        // Half of maxHeight or half the screen width, whichever is smaller, and never negative.
        // Example: maxHeight 1200 on a 1080 px wide screen → min(600, 540) = 540.
        layout.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, minOf(maxHeight / 2, parent.resources.displayMetrics.widthPixels / 2).coerceAtLeast(0)))
    }
    private val titleView = layout.addText(18f, true)
    private val excerptView = layout.addText(14f)
    private var adItem: AdItem<*>? = null

    init {
        // The listeners are made once and read adItem when they fire, so they act on the ad bound
        // last. Before any bind they do nothing.
        itemView.setOnClickListener { adItem?.adHolder?.ad?.let { adEventHandler.handleClick(it) } }
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // This runs on every attach, including when the row scrolls back into view. The
                // holder itself does not limit the impression to one.
                val ad = adItem?.adHolder?.ad ?: return
                adEventHandler.startVerification(ad, itemView)
                adEventHandler.trackImpression(ad)
            }

            override fun onViewDetachedFromWindow(v: View) {
                // This ends the measurement started on attach.
                adItem?.adHolder?.ad?.let { adEventHandler.endVerification(it) }
            }
        })
    }

    override fun bind(packageItem: PackageItem) {
        val item = packageItem as AdItem<*>
        adItem = item
        val ad = item.adHolder.ad
        // The story the ad promotes (through the entries that wrap it), else the ad's own entry.
        val content = ad.item?.primaryItem
        val nativeAd = ad.item?.dfpUnifiedNativeAd
        // The elvis belongs to the else branch. Network ads use only the advertiser; other ads use
        // the advertiser name, else "presented by".
        val sponsor = if (isDfp) nativeAd?.advertiser else content?.advertiserName ?: content?.presentedBy
        sponsorView.setTextOrHide(sponsor?.let { Joiner.format(itemView.context.getString(R.string.package_ad_sponsored_by_format), it) } ?: itemView.context.getString(R.string.package_ad_promoted))
        titleView.setTextOrHide(if (isDfp) nativeAd?.headline else content?.title)
        excerptView.setTextOrHide(if (isDfp) nativeAd?.body else content?.strippedExcerptText)
        // The picture comes from the promoted story for network ads too.
        val image = content?.getAvailableImage()
        if (image != null) {
            imageView.visibility = View.VISIBLE
            ImageLoader.with(itemView.context).load(image).into(imageView)
        } else {
            imageView.visibility = View.GONE
        }
    }

    companion object {
        fun create(parent: ViewGroup, adEventHandler: SectionContainer.AdActionListener, isDfp: Boolean, maxHeight: Int) =
                ConstructedNativeAdViewHolder(parent, adEventHandler, isDfp, maxHeight)
    }
}
