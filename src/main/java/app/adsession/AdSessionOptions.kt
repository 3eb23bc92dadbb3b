package app.adsession

/**
 * Defaults allow muting, skipping and autoplay but not fullscreen.
 */
class AdSessionOptions(
        val isMutingAllowed: Boolean = true,
        val isSkippable: Boolean = true,
        val isAutoPlay: Boolean = true,
        val isFullscreen: Boolean = false)
