package flipboard.service

import flipboard.json.JsonUtils
import flipboard.model.ButtonDomainConfig

/**
 * The app's settings from the server: the file config.json, read through a [ConfigLoader] (kept on
 * the device, refreshed from the API). A setting the file leaves out keeps the value given here.
 */
class ServiceConfig {
    // home and sections
    var maxStateRestoreAgeSeconds = 300L
    var followDiscoveryTopicWhiteList: List<String> = emptyList()
    var followDiscoveryInjectionMinimumRefreshInterval = 3600L
    /** "enabled" or "disabled": whether a section offers loading more items at its end. */
    var loadMoreMode = "enabled"
    var maxSavedItemCount = 100
    var showThanks = false
    /** Whether "show less" offers the item's topics, beside muting its source. */
    var topicFeedbackEnabled = true
    /** The legal pages a report of infringement leads to. */
    var copyrightUrl: String? = null
    var trademarkUrl: String? = null

    // happy and active users (HappyUserTracker)
    var happyUserMinimumDaysSinceLastCrash = 3
    var happyUserMinimumDetailViewsSinceLastCrash = 10
    /** Whether a happy user must have a locale of their own (a country beside the language). */
    var happyUserHasOwnLocale = false
    /** Uses of the app needed within the last [activeUserMinimumAppUsesPeriod] days. */
    var activeUserMinimumAppUsesLastPeriod = 3
    /**
     * With the defaults, a user is active after 3 uses of the app within 7 days.
     */
    var activeUserMinimumAppUsesPeriod = 7

    // network
    var disableNetworkingWhenPaused = true

    // usage
    /** Where the usage events are posted; the `usage_baseurl` setting, when set, takes its place. */
    var usageV2Host = "https://usage.example/v2/usage"
        get() = FlipboardManager.instance.sharedPreferences.getString(PREF_USAGE_URL, null) ?: field

    // launcher icon of the briefing build
    var installFlipboardShortcutFromBriefing = false
    var enableFlipboardIconInAppDrawerFromBriefing = false

    // affiliate links (Button)
    var enableButton = false
    var openLayoutLinksInButton = false
    var openLayoutLinksInButtonOnWifiOnly = false
    var buttonDomainConfigs: List<ButtonDomainConfig> = emptyList()
    var buttonAdDomains: List<String>? = null
    var buttonPublisherDomains: List<String> = emptyList()
    var buttonMagazines: List<String> = emptyList()

    // ads
    var disableRenderRateFlipBeforeFirstAd = false
    /** Pages between ads, per ad placement. */
    var adPacing: Map<String, List<Int>> = emptyMap()
    var dfpMraidAdsTimeoutSeconds = 10
    /** Seconds a web ad of the package layout may take to load before it is given up. */
    var briefingMraidAdsTimeoutSeconds = 10
    /** Seconds after a floating video ad before the next one may show. */
    var showPersistentVideoTimeoutSeconds = 300
    var enableBriefingDfpPersistentVideoAds = false
    var dfpMinAppVersionBanner: Map<String, String> = emptyMap()
    var dfpMinAppVersionBannerBriefing: Map<String, String> = emptyMap()
    var dfpMinAppVersionNative: String? = null
    var dfpMinAppVersionNativeBriefing: String? = null
    var dfpMinAppVersionNativeCustomTemplate: String? = null
    var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
    var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = null
    var dfpMinAppVersionFSACustomTemplate: String? = null

    companion object {
        private const val FILE = "config.json"

        /**
         * Public so that code writing the usage URL preference uses the same key usageV2Host
         * reads.
         */
        const val PREF_USAGE_URL = "usage_baseurl"

        @Volatile
        private var loaded: ServiceConfig? = null

        /** The settings as last read; a new version of the file replaces them. */
        @JvmStatic
        val current: ServiceConfig
            get() {
                // The first read parses the file once under the lock. @Volatile lets other threads
                // see the result without locking.
                loaded?.let { return it }
                synchronized(this) {
                    loaded?.let { return it }
                    val loader = FlipboardManager.instance.getConfigLoader(FILE)
                    val config = parse(loader)
                    loaded = config
                    // Each later version of the file replaces the settings. This subscription
                    // lasts as long as the loader.
                    loader.observe().subscribe { loaded = parse(it) }
                    return config
                }
            }

        private fun parse(loader: ConfigLoader): ServiceConfig =
                loader.data?.let { JsonUtils.fromJson(it, ServiceConfig::class.java) } ?: ServiceConfig()
    }
}
