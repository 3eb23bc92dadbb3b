package flipboard.model

/**
 * The point of an image that must stay visible when it is cropped, as fractions (0..1) of its
 * width and height.
 */
data class Focus(val x: Float, val y: Float)
