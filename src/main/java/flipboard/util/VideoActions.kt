package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import flipboard.model.FeedItem

/**
 * Plays the video of an item: YouTube videos in the YouTube player, H.264 videos in the app's video
 * player, and any other video on the item's own page.
 */
object VideoActions {
    private const val VIDEO_ACTIVITY = "flipboard.activities.VideoActivity"
    private const val YOUTUBE_PLAYER_ACTIVITY = "flipboard.activities.YouTubePlayerActivity"

    /**
     * Opens the player for [item] of the section [sectionId]. [impressionValues] and
     * [firedImpressions] carry an ad video's tracking state into the player; [logUsage] makes the
     * player report the item as entered from [navFrom].
     */
    @JvmStatic
    fun openVideo(activity: Activity, sectionId: String?, impressionValues: Parcelable?, item: FeedItem,
                  firedImpressions: BooleanArray?, navFrom: String?, logUsage: Boolean) {
        // The embedded video decides which player to use. Ids, tracking and the article URL still
        // come from the outer item.
        val video = item.inlineH264OrYoutubeVideoItem ?: item
        // YouTube applies only when the service is "youtube" and an id can be read from its source
        // URL.
        val youTubeId = if (video.service == "youtube") youTubeVideoId(video.sourceURL) else null
        val intent = when {
            // A YouTube id takes precedence over an H.264 stream here.
            youTubeId != null -> Intent().setClassName(activity, YOUTUBE_PLAYER_ACTIVITY)
                    .putExtra("youtube_video_id", youTubeId)
                    .putExtra("sid", sectionId)
                    .putExtra("extra_current_item", item.id)
            video.h264URL != null -> Intent().setClassName(activity, VIDEO_ACTIVITY)
                    .putExtra("video_url", video.h264URL)
                    .putExtra("video_type", "type_h264")
                    .putExtra("extra_section_id", sectionId)
                    .putExtra("feed_item_id", item.id)
                    .putExtra("impressionValues", impressionValues)
                    .putExtra("video_fired_imp", firedImpressions)
                    .putExtra("article_url", item.sourceURL)
            else -> IntentUtil.createItemIntent(activity, item.id, sectionId, false, navFrom)
        }
        // These two extras go on every intent, the item page included.
        intent.putExtra("flipboard_nav_from", navFrom)
        intent.putExtra("log_usage", logUsage)
        activity.startActivity(intent)
    }

    /** The video id of a YouTube address: its v parameter, else its last path segment. */
    private fun youTubeVideoId(url: String?): String? {
        if (url == null) {
            return null
        }
        val uri = Uri.parse(url)
        // "watch?v=abc" gives "abc"; "youtu.be/abc" gives "abc". An address with neither gives
        // null.
        return uri.getQueryParameter("v") ?: uri.lastPathSegment
    }
}
