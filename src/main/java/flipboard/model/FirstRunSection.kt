package flipboard.model

/**
 * A section the first-launch configuration adds to a new user's home.
 */
class FirstRunSection {
    /**
     * Every field may be null when the configuration leaves it out.
     */
    var remoteid: String? = null
    var title: String? = null
    var service: String? = null
    var feedType: String? = null
    var imageURL: String? = null
}
