/*
 * Shows a play/pause button and a position bar for a player reached only through
 * PlaybackCallbacks, reading its state each time they refresh. setup() must run first: it builds
 * both views, and refresh and setEnabled do nothing until it has. show() updates the label and
 * bar, then starts a 3 s timer on the main looper that hides the controls. Dragging the bar stops
 * that timer, and letting go starts it again. The bar runs from 0 to SEEK_MAX and is scaled
 * against the player's duration.
 */
package app.adsession

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import flipboard.app.R

/**
 * The play/pause button and position bar shown over a playing video. It drives the player
 * through [callbacks] and hides itself a few seconds after it is shown.
 */
@SuppressLint("ViewConstructor")
class PlaybackControls(context: Context, private val callbacks: PlaybackCallbacks) : LinearLayout(context) {

    interface PlaybackCallbacks {
        fun onInteraction()
        fun getBufferPercentage(): Int
        fun getCurrentPosition(): Int
        fun getDuration(): Int
        fun isPlaying(): Boolean
        fun pause()
        fun seekTo(position: Int)
        fun start()
    }

    private lateinit var playPauseButton: Button
    private lateinit var seekBar: SeekBar
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One Runnable instance is kept so that removeCallbacks can find and cancel the pending hide.
     */
    private val hideRunnable = Runnable { hide() }

    /** Builds the button and the bar; the controls start hidden and disabled until the video is ready. */
    fun setup() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(context, R.color.video_controls_background))
        playPauseButton = Button(context).apply {
            setOnClickListener {
                // The toggle follows the player's current state; refresh then sets the label for
                // the new state, and show restarts the hide countdown.
                if (callbacks.isPlaying()) callbacks.pause() else callbacks.start()
                callbacks.onInteraction()
                refresh()
                show()
            }
        }
        addView(playPauseButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        seekBar = SeekBar(context).apply {
            max = SEEK_MAX
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // Long arithmetic keeps big products from overflowing Int: 3,000,000 ms ×
                        // 1000 would pass Int.MAX_VALUE. Example: a duration of 120000 ms and
                        // progress 250 gives 120000 × 250 / 1000 = 30000 ms.
                        callbacks.seekTo((callbacks.getDuration().toLong() * progress / SEEK_MAX).toInt())
                    }
                }

                override fun onStartTrackingTouch(bar: SeekBar) {
                    handler.removeCallbacks(hideRunnable)
                }

                override fun onStopTrackingTouch(bar: SeekBar) {
                    callbacks.onInteraction()
                    show()
                }
            })
        }
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        isEnabled = false
        visibility = View.GONE
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // setEnabled can run before setup has assigned the lateinit views, and reading them then
        // would throw.
        if (::playPauseButton.isInitialized) {
            playPauseButton.isEnabled = enabled
            seekBar.isEnabled = enabled
        }
    }

    fun show() {
        refresh()
        visibility = View.VISIBLE
        // Clearing first leaves a single pending hide, so each show restarts the full 3 s
        // countdown.
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, HIDE_AFTER_MS)
    }

    fun hide() {
        handler.removeCallbacks(hideRunnable)
        visibility = View.GONE
    }

    fun isShowing(): Boolean = visibility == View.VISIBLE

    private fun refresh() {
        if (!::playPauseButton.isInitialized) {
            return
        }
        playPauseButton.setText(if (callbacks.isPlaying()) R.string.video_pause else R.string.video_play)
        val duration = callbacks.getDuration()
        // A duration of zero or less is skipped to avoid dividing by it, so the bar keeps its last
        // values. Example: position 45000 of 90000 gives 500, and a buffer of 40 % gives 400.
        if (duration > 0) {
            seekBar.progress = (callbacks.getCurrentPosition().toLong() * SEEK_MAX / duration).toInt()
            seekBar.secondaryProgress = callbacks.getBufferPercentage() * SEEK_MAX / 100
        }
    }

    override fun onDetachedFromWindow() {
        // Drops a pending hide so it does not run on a view that has left the window.
        handler.removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    companion object {
        private const val SEEK_MAX = 1000
        private const val HIDE_AFTER_MS = 3000L
    }
}
