/*
 * Scales a millimetre position by the multiplier and passes only if both axes exceed width and
 * height by at most twice the scaled edge distance.
 */
package app.adsession

internal object BoundsCheck {

    @JvmStatic
    fun withinBounds(
        xMm: Int,
        yMm: Int,
        width: Int,
        height: Int,
        multiplier: Float,
        distanceFromEdgeMm: Int
    ): Boolean {
        val distanceFromEdgePx = distanceFromEdgeMm * multiplier * 2
        return xMm * multiplier - width <= distanceFromEdgePx && yMm * multiplier - height <= distanceFromEdgePx
    }

}
