package flipboard.model.ads

/**
 * The banner size of an MRAID ad.
 */
class AdSize(@JvmField val width: Int, @JvmField val height: Int)
