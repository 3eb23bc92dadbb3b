package flipboard.util

import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * Makes the YouTube player: a player fragment that starts with the app's developer key and tells
 * [YouTubePlayer.OnInitializedListener] when it is ready or why it is not.
 */
object YouTubeHelper {
    @JvmField
    val log: Logger = Logger.create("youtube")

    @JvmStatic
    fun createPlayerFragment(listener: YouTubePlayer.OnInitializedListener): YouTubePlayerSupportFragment =
        YouTubePlayerSupportFragment.newInstance().apply {
            // The player starts only after initialize gets the developer key. Readiness or the
            // reason for failure reaches [listener] through its callbacks, not through the
            // returned fragment.
            initialize(FlipboardManager.instance.appContext.getString(R.string.youtube_developer_key), listener)
        }
}
