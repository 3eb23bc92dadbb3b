package flipboard.model

/** A section named in the app's configuration (suggestions, defaults); its id comes as a string or a number. */
class ConfigSection {
    /**
     * A numeric id reads through Gson as a Double, so 123 becomes 123.0.
     */
    var remoteid: Any? = null
    var title: String? = null
    var description: String? = null
    var service: String? = null
    var feedType: String? = null
    var imageURL: String? = null
}
