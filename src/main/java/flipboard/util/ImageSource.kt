package flipboard.util

import android.graphics.PointF

/**
 * What ImageLoader needs to know about an image it loads: its size, colours, focus point, whether it
 * is animated, and which of its URLs suits a given size.
 */
interface ImageSource {
    fun originalWidth(): Int
    fun originalHeight(): Int

    /** The dominant colours, the first of which serves as placeholder; may be empty. */
    fun colors(): IntArray

    /** True for a still picture, false for an animation. */
    fun isStill(): Boolean

    /** The URL of the animation, or null when there is none. */
    fun gifUrl(): String?

    /** The point (fractions of width and height) that must stay visible when cropping, or null. */
    fun focusPoint(): PointF?

    /** The smallest URL whose image covers width x height pixels, else the largest one there is. */
    fun urlForSize(width: Int, height: Int): String?

    companion object {
        /**
         * The longest side, in pixels, that the image server renders for the small, medium, large and
         * xlarge URLs.
         */
        private val SIZES = intArrayOf(240, 500, 1000, 2000)

        /** Picks among the URLs given from smallest to largest (nulls are skipped). */
        fun pickUrl(width: Int, height: Int, urlsBySize: List<String?>): String? {
            // The longer side decides, so a 600x300 request needs the 1000 size.
            val needed = maxOf(width, height)
            // Index i of the list pairs with SIZES[i], so the list must be no longer than SIZES.
            urlsBySize.forEachIndexed { index, url ->
                if (url != null && SIZES[index] >= needed) {
                    return url
                }
            }
            // When none is large enough, the largest URL given is used, or null if every URL is
            // null.
            return urlsBySize.lastOrNull { it != null }
        }
    }
}
