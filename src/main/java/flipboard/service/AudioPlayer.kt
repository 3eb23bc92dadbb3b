package flipboard.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/**
 * Plays the audio of one feed item at a time from its address. Listeners learn, by item id,
 * which item started or stopped playing.
 */
class AudioPlayer(private val context: Context) {
    private val listeners = mutableListOf<(String, Boolean) -> Unit>()
    private var player: MediaPlayer? = null
    private var currentItemId: String? = null
    /**
     * True from the start call on, before preparation ends; it follows the request, not the
     * MediaPlayer state.
     */
    private var playing = false

    fun addPlaybackListener(listener: (String, Boolean) -> Unit) {
        listeners.add(listener)
    }

    fun removePlaybackListener(listener: (String, Boolean) -> Unit) {
        listeners.remove(listener)
    }

    fun isPlaying(itemId: String): Boolean = playing && itemId == currentItemId

    /**
     * Plays the item from [url], or pauses it when it is the one playing; another item that was
     * playing stops first.
     */
    fun togglePlayback(itemId: String, url: String) {
        val current = player
        if (current != null && itemId == currentItemId) {
            // The same item pauses or resumes its player without preparing again.
            if (playing) current.pause() else current.start()
            setPlaying(itemId, !playing)
            return
        }
        stop()
        val newPlayer = MediaPlayer()
        newPlayer.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // Playback starts only once prepared, since prepareAsync returns at once.
        newPlayer.setOnPreparedListener { it.start() }
        newPlayer.setOnCompletionListener { stop() }
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        newPlayer.setOnErrorListener { _, _, _ ->
            stop()
            true
        }
        newPlayer.setDataSource(context, Uri.parse(url))
        newPlayer.prepareAsync()
        player = newPlayer
        currentItemId = itemId
        // Listeners hear playing = true at once, while preparation still runs.
        setPlaying(itemId, true)
    }

    /** Stops the item playing, if any. */
    fun stop() {
        // Nothing to do when no item is loaded.
        val itemId = currentItemId ?: return
        player?.release()
        player = null
        currentItemId = null
        setPlaying(itemId, false)
    }

    private fun setPlaying(itemId: String, isPlaying: Boolean) {
        playing = isPlaying
        // Iterates over a copy, so a listener may remove itself while being told.
        listeners.toList().forEach { it(itemId, isPlaying) }
    }
}

/**
 * Made on first use from the app context and then kept for the process.
 */
private var sharedAudioPlayer: AudioPlayer? = null

/** The app's one audio player. */
val FlipboardManager.audioPlayer: AudioPlayer
    get() = sharedAudioPlayer ?: AudioPlayer(appContext).also { sharedAudioPlayer = it }
