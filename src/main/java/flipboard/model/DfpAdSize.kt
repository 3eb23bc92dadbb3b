package flipboard.model

/**
 * A banner size asked of or returned by DFP. Built as (height, width).
 */
class DfpAdSize(@JvmField val height: Int, @JvmField val width: Int)
