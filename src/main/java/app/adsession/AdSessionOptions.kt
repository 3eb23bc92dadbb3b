package app.adsession

/**
 * Which ad formats a query allows: 300x250 (clickable), 300x600 (skippable) and 1x1 (muted) banners,
 * and promoted collections. Defaults allow the three banners but not promoted collections.
 */
class AdSessionOptions(
        val clickable: Boolean = true,
        val skippable: Boolean = true,
        val muted: Boolean = true,
        val promotedCollection: Boolean = false)
