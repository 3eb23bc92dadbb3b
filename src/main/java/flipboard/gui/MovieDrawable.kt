/*
 * Animates by working out the frame position from elapsed uptime on each draw, then asking for
 * another draw while running. start moves startTime back by the current position, so playback
 * resumes where stop left it. stop only clears the flag, so the next draw shows the held frame and
 * requests no further draw. Alpha and the colour filter live in the shared paint and cause an
 * immediate redraw.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Draws a decoded animated GIF ([Movie]) scaled to its bounds. While started it loops, redrawing
 * itself frame after frame; stopped, it keeps showing the frame it was on.
 */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var running = false
    /** The uptime at which the loop would have been at position 0. */
    private var startTime = 0L
    private var position = 0

    override fun draw(canvas: Canvas) {
        val duration = movie.duration()
        if (running && duration > 0) {
            // Position wraps by the duration. For a 1000 ms movie with 2500 ms elapsed since
            // startTime, the position is 500. With a zero duration the position stays where it
            // was.
            position = ((SystemClock.uptimeMillis() - startTime) % duration).toInt()
        }
        movie.setTime(position)
        val bounds = bounds
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        if (movie.width() > 0 && movie.height() > 0) {
            // Stretches the movie to the bounds on each axis separately: a 100×50 movie in 200×200
            // bounds scales by 2 and 4. A movie with a zero side is drawn unscaled.
            canvas.scale(bounds.width().toFloat() / movie.width(), bounds.height().toFloat() / movie.height())
        }
        movie.draw(canvas, 0f, 0f, paint)
        canvas.restoreToCount(save)
        if (running) {
            // Requesting another draw from inside draw keeps the loop going at the display's pace.
            invalidateSelf()
        }
    }

    override fun getIntrinsicWidth(): Int = movie.width()

    override fun getIntrinsicHeight(): Int = movie.height()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun start() {
        if (!running) {
            running = true
            // For example, when stopped at 300 ms, restarting sets startTime 300 ms back, so the
            // next draw resumes at 300.
            startTime = SystemClock.uptimeMillis() - position
            invalidateSelf()
        }
    }

    override fun stop() {
        running = false
    }

    override fun isRunning(): Boolean = running
}
