package flipboard.util

import flipboard.service.FeatureFlags

/**
 * Ad switches read from the feature flags; a flag set to true turns its feature off.
 */
object AdFeatures {
    /** Google Mobile Ads may serve unless switched off in the settings. */
    @JvmStatic
    fun isGmaEnabled(): Boolean = !FeatureFlags.instance.disableGMA
}
