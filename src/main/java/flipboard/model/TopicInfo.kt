package flipboard.model

/**
 * A topic or board to follow, as the topic picker and board creation list them.
 */
open class TopicInfo {
    var remoteid: String = ""
    var title: String? = null
    var service: String? = null
    var feedType: String? = null
    /** How a board made from the topic may be customized; "none" when it may not. */
    var customizationType: String? = null

    /**
     * An exact, case-sensitive match; a null feedType is never a topic.
     */
    fun isTopic(): Boolean = feedType == "topic"
}
