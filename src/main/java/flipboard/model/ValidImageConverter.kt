/*
 * Turns an Image into a ValidImage, or null when none of the small, medium, large or xlarge URLs
 * is non-empty. The other fields are copied across, with URLs passed through normalizeUrl. Extra
 * data comes from the comma-separated original_hints string: dash-separated hex dominant colours
 * after "domcolor-", a focus point "focus-x-y" scaled by the original width and height, and a
 * "nocrop" flag.
 */
package flipboard.model

import android.graphics.Color
import flipboard.util.normalizeUrl

internal fun getDominantColors(image: Image): IntArray {
    var indexOfDomColor = -1
    if (image.original_hints != null) {
        indexOfDomColor = image.original_hints!!.indexOf("domcolor-")
    }
    if (indexOfDomColor > -1) {
        // The colour segment runs to the next comma after the token, or to the end of the hints
        // when no comma follows.
        val end = image.original_hints!!.indexOf(",", indexOfDomColor).let { if (it == -1) image.original_hints!!.length else it }
        // For example, "domcolor-ff0000-00ff00,nocrop" yields ["ff0000", "00ff00"].
        val colorList = image.original_hints!!.substring(indexOfDomColor + "domcolor-".length, end).split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val domColor = IntArray(colorList.size)
        for (i in colorList.indices) {
            // The "#" prefix lets parseColor read each hex value, so "ff0000" becomes opaque red.
            domColor[i] = Color.parseColor("#" + colorList[i])
        }
        return domColor
    }
    // An empty array means there are no hints or no domcolor token.
    return IntArray(0)
}

private fun hasNoValidUrls(image: Image): Boolean {
    // originalURL is not checked, so an image with only an original URL still counts as having no
    // valid URLs.
    val allImageUrls = listOf(image.smallURL, image.mediumURL, image.largeURL, image.xlargeURL)
    return allImageUrls.all { it.isNullOrEmpty() }
}

private fun parseFocus(image: Image): Focus? {
    var focus: Focus? = null
    val originalHints = image.original_hints
    if (originalHints != null) {
        var indexOfFocus = originalHints.indexOf("focus-")
        if (indexOfFocus >= 0) { //contains
            indexOfFocus += "focus-".length
            try {
                val indexDash = originalHints.indexOf('-', indexOfFocus)
                // The y value ends at the next comma after the dash, or at the end of the hints.
                val indexOfComma = originalHints.indexOf(',', indexDash + 1).let { if (it < 0) originalHints.length else it }
                val x = Integer.parseInt(originalHints.substring(indexOfFocus, indexDash))
                val y = Integer.parseInt(originalHints.substring(indexDash + 1, indexOfComma))
                // This scales pixels to fractions. For example, "focus-300-150" on a 600x300
                // original gives Focus(0.5, 0.5).
                focus = Focus(x / image.original_width.toFloat(), y / image.original_height.toFloat())
            } catch (nfe: NumberFormatException) { // use default focus
            }

        }
    }
    return focus
}

private fun parseNoCrop(image: Image): Boolean {
    val originalHints = image.original_hints
    // This is a plain substring match anywhere in the hints string.
    return originalHints != null && originalHints.contains("nocrop")
}

fun Image.toValidImage(): ValidImage? {
    if (hasNoValidUrls(this)) {
        return null
    }
    return ValidImage.create(
            originalURL?.normalizeUrl(),
            smallURL?.normalizeUrl(),
            mediumURL?.normalizeUrl(),
            largeURL?.normalizeUrl(),
            xlargeURL?.normalizeUrl(),
            original_width,
            original_height,
            attribution?.normalizeUrl(),
            canSaveImage,
            getDominantColors(this),
            canShowFullBleed(),
            isStill(),
            parseFocus(this),
            parseNoCrop(this)
    )
}
