package flipboard.model

/**
 * The services configuration ("services.json"): the services to show, and the read-later
 * services listed apart.
 */
class ConfigServices {
    @JvmField
    var services: @JvmSuppressWildcards List<ConfigService> = emptyList()
    var readLaterServices: List<ConfigService>? = null
}
