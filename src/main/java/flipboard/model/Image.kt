package flipboard.model

import android.graphics.drawable.Drawable

/**
 * An image as the app's API sends it: URLs of several sizes, the original size and the
 * comma-separated hints ("domcolor-ff0000-00ff00", "focus-x-y", "nocrop", "fullbleed", ...).
 * An animated image also carries the URL of its animation.
 */
class Image(
        var originalURL: String? = null,
        var smallURL: String? = null,
        var mediumURL: String? = null,
        var largeURL: String? = null,
        var xlargeURL: String? = null,
        var attribution: String? = null,
        var original_width: Int = 0,
        var original_height: Int = 0,
        var original_hints: String? = null,
        var stillURL: String? = null,
        var animatedURL: String? = null,
        var canSaveImage: Boolean = false
) {
    /** An image known by one URL only, e.g. one handed over by an ad SDK; it serves every size. */
    constructor(url: String?) : this(originalURL = url, largeURL = url)

    /** The loaded picture when an SDK hands it over ready-made; never serialized. */
    @Transient
    var drawable: Drawable? = null

    /** The colors of the "domcolor-" hint; empty without it. */
    val dominantColors: IntArray
        get() = getDominantColors(this)

    /**
     * Exact hint match after trimming: "fullbleed" matches, "fullbleed2" does not.
     */
    fun canShowFullBleed(): Boolean = hasHint("fullbleed")

    /** A still picture, not an animation. */
    fun isStill(): Boolean = animatedURL == null

    /** True when the image has a URL of some size to load it from. */
    fun hasValidUrl(): Boolean = getImage() != null

    /** The URL of the smallest size the image comes in. */
    val smallestAvailableUrl: String?
        get() = smallURL ?: mediumURL ?: largeURL ?: xlargeURL ?: originalURL

    /** The URL of any size of the image, the largest first. */
    fun getImage(): String? = xlargeURL ?: largeURL ?: mediumURL ?: smallURL ?: originalURL

    /** The smallest size that still covers [width] x [height] (small 240, medium 500, large 1000 px). */
    fun getBestFitUrl(width: Int, height: Int): String? {
        val side = maxOf(width, height)
        return when {
            // Example: 300x200 gives side 300, so mediumURL is used. If medium is missing, large
            // is tried next, then the largest URL.
            side <= 240 && smallURL != null -> smallURL
            side <= 500 && mediumURL != null -> mediumURL
            side <= 1000 && largeURL != null -> largeURL
            else -> getImage()
        }
    }

    /**
     * Hints are split on commas and trimmed, so " nocrop" matches "nocrop". Null hints mean no
     * hint.
     */
    private fun hasHint(hint: String): Boolean = original_hints?.split(",")?.any { it.trim() == hint } == true
}
