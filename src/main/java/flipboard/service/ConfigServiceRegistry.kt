/*
 * Keeps the service definitions from services.json as lookup maps by id and by content domain,
 * plus a read-later list. The object's init loads them once and rebuilds everything each time the
 * config loader publishes new data. Getters return empty collections until a parse succeeds. Each
 * rebuild swaps in new maps rather than editing the old ones.
 */
package flipboard.service

import android.os.Build
import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import java.util.Locale

/**
 * Provides access to config service information loaded from services.json.
 */
object ConfigServiceRegistry {
    /**
     * Services mapped by their unique id.
     */
    private var _servicesById: MutableMap<String, ConfigService>? = null

    private var _readLaterServices: List<ConfigService>? = null
    /**
     * Services mapped by their associated domains.
     */
    private var _servicesByDomain: MutableMap<String, ConfigService>? = null

    @JvmStatic
    val servicesById: Map<String, ConfigService>
        get() = _servicesById ?: emptyMap()

    @JvmStatic
    val servicesByDomain: Map<String, ConfigService>
        get() = _servicesByDomain ?: emptyMap()

    /**
     * Whether to show the thank you item
     */
    @JvmStatic
    fun shouldShowThanks(): Boolean {
            val thanksService = servicesById["thanks"]

            // Stays false unless a "thanks" service exists and its whitelist contains this
            // device's Build.MODEL.
            var deviceAllowed = false
            val whitelisted = thanksService?.whitelistedDeviceNames
            if (thanksService != null && whitelisted != null) {
                deviceAllowed = thanksService.whitelistedDeviceNames?.contains(Build.MODEL)?:false
            }

            // Since && binds tighter than ||, a true pref alone shows the item; otherwise the
            // config flag, login, a US-English language code and an allowed device must all hold.
            return GlobalPrefs.getGlobalSharedPrefs().getBoolean("pref_key_show_thanks", false) ||
                    ServiceConfig.current.showThanks && FlipboardManager.instance.isLoggedIn &&
                    Locale.getDefault().language == Locale.US.language && deviceAllowed
    }

    @JvmStatic
    val readLaterServices: List<ConfigService>
        get() = _readLaterServices ?: emptyList()

    init {
        val loader = FlipboardManager.instance.getConfigLoader("services.json")
        loadServices(loader)
        // Reload whenever the loader publishes new data
        loader.observe().doOnNext { configLoader ->
            loadServices(configLoader)
        }.subscribe()
    }

    private fun loadServices(loader: ConfigLoader) {
        loader.data?.let { data ->
            val configServices = JsonSerializationWrapper.fromJson<ConfigServices>(data, ConfigServices::class.java) ?: return
            val servicesById = mutableMapOf<String, ConfigService>()
            val servicesByDomain = mutableMapOf<String, ConfigService>()
            for (service in configServices.services) {
                // Entries with id "googleplus" or "facebook" go into neither map.
                if (service.id != "googleplus" && service.id != "facebook") {
                    service.fromServer = true
                    servicesById[service.id] = service
                    // When two services list the same domain, the later one wins.
                    service.contentDomainURLs?.forEach { domain ->
                        servicesByDomain[domain] = service
                    }
                }
            }
            // Read-later entries are added after the main list, so they replace a main service
            // with the same id; they are not flagged fromServer or mapped by domain.
            configServices.readLaterServices?.forEach {
                servicesById[it.id] = it
            }

            _readLaterServices = configServices.readLaterServices

            // Built maps are published only after they are filled, so readers never see a partial
            // map.
            _servicesById = servicesById
            _servicesByDomain = servicesByDomain
        }
    }
}
