package app.experiments

import flipboard.toolbox.PrefReader
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Utility class for accessing remote flags in Firebase Remote Config.
 */
object RemoteFlags {

    /**
     * Whether popups open in the original web view.
     *  - Valid values: [true, false]
     *  - Default: true
     */
    @JvmStatic
    val isOpenPopupInOriginalWebView: Boolean
        get() = getBooleanConfig("open_popup_in_original_web_view", true)

    @JvmStatic
    fun fetchRemoteConfig() {
        // The fetched values reach the getters only after the listener activates them; until then
        // the getters return earlier values or their defaults.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.fetch().addOnCompleteListener(ActivateOnSuccessListener)
    }

    /**
     * The Button SDK app ID of the Briefing app.
     *  - Valid values: String
     *  - Default: a built-in app ID
     */
    val briefingAppId: String
        get() {
            val string = getString("button_sdk_briefing_app_id")
            // An unset or blank key falls back to the built-in ID.
            return string ?: "YOUR_BRIEFING_APP_ID"
        }

    /**
     * The Button SDK app ID of the main app.
     *  - Valid values: String
     *  - Default: a built-in app ID
     */
    val flipboardAppId: String
        get() {
            val string = getString("button_sdk_flipboard_app_id")
            return string ?: "YOUR_MAIN_APP_ID"
        }

    /**
     * Disables flipmag completely.
     *  - Valid values: [true, false]
     *  - Default: false
     */
    val isFlipmagDisabled: Boolean
        get() = getBooleanConfig("disable_all_flipmag", false)

    /**
     * Disables flipmag where possible.
     *  - Valid values: [true, false]
     *  - Default: true
     */
    val isFlipmagDisabledIfPossible: Boolean
        get() = getBooleanConfig("disable_flipmag_if_possible", true)

    /**
     * Use the ads partner settings.
     *  - Valid values: [true, false]
     *  - Default: true
     */
    val isAdsPartnerSettingsEnabled: Boolean
        get() = getBooleanConfig("enable_ads_partner_settings", true)

    /**
     * The delay in seconds before similar articles are inserted.
     *  - Valid values: Long
     *  - Default: -1
     */
    val similarArticleDelaySeconds: Long
        get() = getLongConfig("insert_similar_article_delay_seconds", -1)

    /**
     * Whether NGL is enabled for editorial feeds.
     *  - Valid values: [true, false]
     *  -  Default: true
     */
    val isNglForEditorialFeedsEnabled: Boolean
        get() = getBooleanConfig("enable_ngl_for_editorial_feeds", true)

    /**
     * Whether the Button SDK is used.
     *  - Valid values: [true, false]
     *  - Default: true
     */
    val isButtonSdkEnabled: Boolean
        get() = getBooleanConfig("use_button_sdk", true)

    // Activates the fetched config once the fetch succeeded.
    private object ActivateOnSuccessListener : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            // Activation is skipped when the task fails, so the values already active stay in use.
            if (task.isSuccessful) {
                FirebaseRemoteConfig.getInstance().activateFetched()
            }
        }
    }

    val isPersistentVideoAdsEnabled: Boolean
        get() = getBooleanConfig("briefing_show_persistent_video_ads", true)

    /**
     * Blank values become null so callers fall back to their built-in defaults.
     */
    private fun getString(key: String): String? = PrefReader.blankToNull(FirebaseRemoteConfig.getInstance().getString(key))

    private fun getBooleanConfig(key: String, default: Boolean): Boolean {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val value = remoteConfig.getString(key)
        // A blank string means the key was never set, so the given default is used instead of the
        // library's false.
        return if (!value.isNullOrBlank()) remoteConfig.getBoolean(key) else default
    }

    private fun getLongConfig(key: String, default: Long): Long {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val value = remoteConfig.getString(key)
        // A blank value falls back to the given default, for example -1 for the similar article
        // delay, rather than the library's 0.
        return if (!value.isNullOrBlank()) remoteConfig.getLong(key) else default
    }
}
