/*
 * Wraps one MediaPlayer per video behind a surface view. setVideoURI releases any earlier player
 * and prepares a new one asynchronously. Until the prepared callback sets prepared, start and
 * seekTo only record their request in startWhenPrepared or pendingSeek, and the getters read 0.
 * While playing, a main-thread runnable reports progress every 250 ms, and each stop adds the
 * running stretch to the watched total. The surface callbacks attach and detach the player's
 * display, and the player is released when a new video is set or the view leaves its window.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

/**
 * A view that plays one video with the platform's MediaPlayer: it reports taps to [tapListener],
 * the played percentage to [progressListener] while playing, and keeps the total watched time.
 */
@SuppressLint("ViewConstructor")
class VideoPlayer(context: Context, private val tapListener: TapListener, private val progressListener: ProgressListener) :
        SurfaceView(context), SurfaceHolder.Callback {

    /**
     * Called on each ACTION_UP touch, just before the view performs its click.
     */
    interface TapListener {
        fun onTap()
    }

    interface ProgressListener {
        fun onProgress(progress: Int)
    }

    interface BufferingListener {
        fun onBufferingUpdate(percent: Int)
    }

    /**
     * Null before the first setVideoURI and after release; each new video gets a new player.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Guards every player call that needs a prepared state; release resets it.
     */
    private var prepared = false
    /**
     * Position to seek to once prepared; -1 means none, and a later seekTo before preparation
     * replaces an earlier one.
     */
    private var pendingSeek = -1
    private var startWhenPrepared = false
    private var bufferPercentage = 0
    /**
     * Video size in pixels, 0 until the player reports it; onMeasure fits the view to these.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var watchedMs = 0L
    /**
     * elapsedRealtime when the current playing stretch began, or 0 while no stretch is being
     * counted.
     */
    private var playingSince = 0L
    private var completionListener: MediaPlayer.OnCompletionListener? = null
    private var errorListener: MediaPlayer.OnErrorListener? = null
    private var preparedListener: MediaPlayer.OnPreparedListener? = null
    private var bufferingListener: BufferingListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posts itself again every PROGRESS_INTERVAL_MS while playing, and ends on the first run that
     * finds playback stopped. Example: position 30000 of 120000 ms reports 25; the position is
     * capped at the duration, so the value never exceeds 100.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            if (isPlaying) {
                val duration = getDuration()
                if (duration > 0) {
                    progressListener.onProgress(getCurrentPosition().coerceAtMost(duration) * 100 / duration)
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    init {
        holder.addCallback(this)
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        completionListener = listener
    }

    fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        errorListener = listener
    }

    fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener) {
        preparedListener = listener
    }

    fun setBufferingUpdateCallback(listener: BufferingListener) {
        bufferingListener = listener
    }

    /** Starts loading [uri]; the prepared listener hears when it can play, the error listener when it cannot. */
    fun setVideoURI(uri: Uri) {
        // Drops any earlier player first, adding its playing stretch to the watched time.
        release()
        val player = MediaPlayer()
        mediaPlayer = player
        player.setOnPreparedListener { mp ->
            prepared = true
            // The deferred seek runs before the listener and the deferred start, so playback
            // begins at the requested position.
            if (pendingSeek >= 0) {
                mp.seekTo(pendingSeek)
                pendingSeek = -1
            }
            preparedListener?.onPrepared(mp)
            if (startWhenPrepared) {
                start()
            }
        }
        player.setOnCompletionListener { mp ->
            stopWatching()
            completionListener?.onCompletion(mp)
        }
        // When this returns false, as it does with no error listener, MediaPlayer goes on to call
        // the completion listener.
        player.setOnErrorListener { mp, what, extra ->
            stopWatching()
            errorListener?.onError(mp, what, extra) ?: false
        }
        player.setOnBufferingUpdateListener { _, percent ->
            bufferPercentage = percent
            bufferingListener?.onBufferingUpdate(percent)
        }
        player.setOnVideoSizeChangedListener { _, width, height -> adjustSize(width, height, resources.configuration.orientation) }
        // If the surface does not exist yet, surfaceCreated attaches it later.
        if (holder.surface?.isValid == true) {
            player.setDisplay(holder)
        }
        try {
            player.setDataSource(context, uri, null)
            player.prepareAsync()
        } catch (e: IOException) {
            errorListener?.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        } catch (e: IllegalArgumentException) {
            errorListener?.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED)
        }
    }

    fun start() {
        val player = mediaPlayer ?: return
        // Before preparation the request is only remembered; the prepared callback calls start
        // again.
        if (!prepared) {
            startWhenPrepared = true
            return
        }
        startWhenPrepared = false
        if (!player.isPlaying) {
            player.start()
            playingSince = SystemClock.elapsedRealtime()
            // Removing before posting keeps at most one tick queued.
            handler.removeCallbacks(progressTick)
            handler.post(progressTick)
        }
    }

    fun pause() {
        // Cleared first, so a pause during preparation cancels a deferred start.
        startWhenPrepared = false
        val player = mediaPlayer ?: return
        if (prepared && player.isPlaying) {
            player.pause()
        }
        stopWatching()
    }

    fun seekTo(position: Int) {
        val player = mediaPlayer
        // Before preparation only the last requested position is kept.
        if (player != null && prepared) {
            player.seekTo(position)
        } else {
            pendingSeek = position
        }
    }

    val isPlaying: Boolean
        get() = prepared && mediaPlayer?.isPlaying == true

    /**
     * An unprepared or absent player reads as 0, which the progress tick treats as no duration.
     */
    fun getCurrentPosition(): Int = if (prepared) mediaPlayer?.currentPosition ?: 0 else 0

    fun getDuration(): Int = if (prepared) mediaPlayer?.duration ?: 0 else 0

    fun getBufferPercentage(): Int = bufferPercentage

    /** Milliseconds of video played so far, counting the stretch now playing. */
    fun getTotalWatchedTime(): Long =
            watchedMs + if (playingSince > 0) SystemClock.elapsedRealtime() - playingSince else 0

    /** Fits the video of [width] x [height] into the space the parent gives, keeping its shape. */
    fun adjustSize(width: Int, height: Int, orientation: Int) {
        videoWidth = width
        videoHeight = height
        // With an undefined orientation the size is stored but no layout is requested; the next
        // measure pass still uses it.
        if (orientation != Configuration.ORIENTATION_UNDEFINED) {
            requestLayout()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // getDefaultSize takes the spec's size unless the spec is UNSPECIFIED, in which case the
        // video's own size is used.
        val maxWidth = getDefaultSize(videoWidth, widthMeasureSpec)
        val maxHeight = getDefaultSize(videoHeight, heightMeasureSpec)
        if (videoWidth > 0 && videoHeight > 0 && maxWidth > 0 && maxHeight > 0) {
            // Compares aspect ratios by cross-multiplying in Long, so large sizes cannot overflow
            // Int. Example: a 1920x1080 video in 1080x1920 is relatively wider, so it measures
            // 1080 wide and 1080*1080/1920 = 607 high.
            if (videoWidth.toLong() * maxHeight > maxWidth.toLong() * videoHeight) {
                setMeasuredDimension(maxWidth, (maxWidth.toLong() * videoHeight / videoWidth).toInt())
            } else {
                setMeasuredDimension((maxHeight.toLong() * videoWidth / videoHeight).toInt(), maxHeight)
            }
        } else {
            // Without a known video size or usable space, the view takes the space as given.
            setMeasuredDimension(maxWidth, maxHeight)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            tapListener.onTap()
            performClick()
        }
        // Consumes every event, so that the UP of a gesture that started here is delivered.
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        mediaPlayer?.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaches the player from the destroyed surface; surfaceCreated attaches it again.
        mediaPlayer?.setDisplay(null)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The player is freed here; showing a video again needs another setVideoURI.
        release()
    }

    private fun stopWatching() {
        handler.removeCallbacks(progressTick)
        // Example: a stretch that started at 10000 and stops at 13000 adds 3000 ms.
        if (playingSince > 0) {
            watchedMs += SystemClock.elapsedRealtime() - playingSince
            playingSince = 0
        }
    }

    private fun release() {
        // Counting stops before release, so the last stretch stays in the watched total; watchedMs
        // itself is kept.
        stopWatching()
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 250L
    }
}
