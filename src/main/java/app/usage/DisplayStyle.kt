/*
 * Maps feed items and ads to the short display-style labels that usage events carry. Each mapping
 * is a first-match `when`, so when several flags are true at once, the branch order decides which
 * label wins.
 */
package app.usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.VideoUtil

/**
 * Return the value of the detail display style event data
 */
fun FeedItem.detailViewDisplayStyle(): String {
    // Sections are checked first, so an item flagged as both section and video reports the
    // section's feed type. A section item whose section is null reports "section".
    return when {
        isSection -> {
            section?.feedType ?: "section"
        }
        isFlipmagItem -> {
            "magazine"
        }
        isImage -> {
            "image"
        }
        isVideo -> {
            "video_${VideoUtil.usageName(VideoUtil.videoType(this))}"
        }
        isAMP -> {
            "amp_webview"
        }
        else -> {
            "embedded_webview"
        }
    }
}

fun Ad.displayStyle(): String {
    return when {
        isNoAd -> {
            "no_ad"
        }
        // Full-bleed MRAID and cinema-loop items count as "full_screen" even when isFullPage is
        // false, and this check comes before the VAST and video checks.
        isFullPage ||
            (item?.isMraidFullBleed == true || item?.isCinemaLoop == true) -> {
            "full_screen"
        }
        isVast -> {
            "vast"
        }
        isDfpVideoAd -> {
            "native_video"
        }
        isFacebookAd -> {
            "native_facebook"
        }
        is300x250Mraid -> {
            "300x250"
        }
        is300x600Mraid -> {
            "300x600"
        }
        item?.isNativeAd == true || item?.isNativeAdx == true -> {
            "native_display"
        }
        else -> {
            "unknown"
        }
    }
}
