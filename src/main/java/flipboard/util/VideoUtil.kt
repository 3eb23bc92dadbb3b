package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

object VideoUtil {

    enum class VideoType { NATIVE, YOUTUBE, WEB }

    /** A video with an H.264 stream plays natively, a YouTube one in the YouTube player, others in a web view. */
    @JvmStatic
    fun videoType(item: FeedItem): VideoType = when {
        // An H.264 stream takes precedence over YouTube here, the reverse of the order in
        // VideoActions.openVideo.
        item.h264URL != null -> VideoType.NATIVE
        "youtube" == item.service -> VideoType.YOUTUBE
        else -> VideoType.WEB
    }

    /** The name of the type in usage events: "native", "youtube", "web". */
    @JvmStatic
    fun usageName(type: VideoType): String = type.name.lowercase()

    /** Videos may start on their own when the network is usable and the data setting does not hold video back. */
    @JvmStatic
    fun canAutoplay(): Boolean {
        val network = FlipboardManager.instance.networkManager
        // All three conditions must hold. Any data restriction stops autoplay.
        return network.isNetworkUsable && !network.isMobileVideoRestricted && !network.isMobileDataRestricted
    }
}
