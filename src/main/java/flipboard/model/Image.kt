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

    fun canShowFullBleed(): Boolean = hasHint("fullbleed")

    /** A still picture, not an animation. */
    fun isStill(): Boolean = animatedURL == null

    private fun hasHint(hint: String): Boolean = original_hints?.split(",")?.any { it.trim() == hint } == true
}
