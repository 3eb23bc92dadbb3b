package flipboard.service

import android.content.SharedPreferences

/**
 * Switches for parts of the app that can be turned off in the settings (ad measurement, ad
 * partners).
 */
class FeatureFlags private constructor(private val prefs: SharedPreferences) {

    /**
     * Each flag is read from the preferences on every access, so a changed setting counts on the
     * next read. An unset key means the feature stays on.
     */
    val disableOpenMeasurementSDK: Boolean
        get() = prefs.getBoolean("disable_open_measurement_sdk", false)

    val disableAmazonTAM: Boolean
        get() = prefs.getBoolean("disable_amazon_tam", false)

    val disableAmazonTAMBriefing: Boolean
        get() = prefs.getBoolean("disable_amazon_tam_briefing", false)

    val disableGMA: Boolean
        get() = prefs.getBoolean("disable_gma", false)

    companion object {
        // Created on first use, so FlipboardManager.instance must already hold its preferences by
        // then.
        @JvmStatic
        val instance: FeatureFlags by lazy { FeatureFlags(FlipboardManager.instance.sharedPreferences) }
    }
}
