package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd
import flipboard.app.R
import flipboard.gui.ViewWrapper
import flipboard.model.FeedItem

/**
 * A native ad drawn by the app: the ad network's headline, text and advertiser in [nativeAdView],
 * at most [maxHeight] pixels high when given. The session begins when the ad comes on screen.
 */
class NativeAdItemView(context: Context, private val maxHeight: Int?) : FrameLayout(context) {

    /** The part that shows the ad network's ad. */
    class AdContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
        fun setNativeAd(nativeAd: UnifiedNativeAd?) {
            // A null ad empties all three texts.
            findViewById<TextView>(R.id.native_ad_headline).text = nativeAd?.headline
            findViewById<TextView>(R.id.native_ad_body).text = nativeAd?.body
            findViewById<TextView>(R.id.native_ad_advertiser).text = nativeAd?.advertiser
        }
    }

    lateinit var nativeAdView: AdContentView
        private set

    /** The entry of the feed the ad stands in. */
    var item: FeedItem? = null

    /** This view, as the holder of the ad puts it in the list or over it. */
    val wrapper: ViewWrapper<NativeAdItemView> = ViewWrapper(this)

    private var onSessionBegun: (() -> Unit)? = null

    fun setOnSessionBegun(callback: () -> Unit) {
        onSessionBegun = callback
    }

    /**
     * Runs on every attach, so a view that is detached and attached again begins the session
     * again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onSessionBegun?.invoke()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val limit = maxHeight
        // The limit replaces the parent's height spec with AT_MOST, so the view can be shorter but
        // never taller. The width spec is passed on unchanged.
        super.onMeasure(widthMeasureSpec, if (limit != null) View.MeasureSpec.makeMeasureSpec(limit, View.MeasureSpec.AT_MOST) else heightMeasureSpec)
    }

    companion object {
        /** A native ad view from [layoutId]; [isDfp] ads come from the ad network. */
        fun create(context: Context, layoutId: Int, isDfp: Boolean, maxHeight: Int? = null): NativeAdItemView {
            val view = NativeAdItemView(context, maxHeight)
            // Inflated into this view, so the layout must contain native_ad_content for the lookup
            // below.
            LayoutInflater.from(context).inflate(layoutId, view, true)
            view.nativeAdView = view.findViewById(R.id.native_ad_content)
            // Ads that are not DFP keep the content part hidden.
            view.nativeAdView.visibility = if (isDfp) View.VISIBLE else View.GONE
            return view
        }
    }
}
