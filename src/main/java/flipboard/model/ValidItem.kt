/*
 * ValidItem pairs an item type string with an ItemCore and implements CoreInterface by forwarding
 * every interface call to that core. The companion lists the known type strings, and Size names
 * the size categories.
 */
package flipboard.model

open class ValidItem<T>(
        val type: String,
        open val core: ItemCore<T>) : CoreInterface<T> by core {
    enum class Size {
        Small, Medium, Large, FullPage, Undefined
    }

    companion object {
        const val TYPE_UNKNOWN = "synthetic-client-unknown-item-type"
        const val TYPE_ACTIVITY = "activity"
        const val TYPE_ALBUM = "album"
        const val TYPE_AUDIO = "audio"
        const val TYPE_GROUP = "group"
        const val TYPE_IMAGE = "image"
        const val TYPE_MRAID = "mraid"
        const val TYPE_MRAID_ADX = "mraid-adx"
        const val TYPE_NATIVE_AD = "native-ad"
        const val TYPE_NATIVE_ADX = "native-adx"
        const val TYPE_DFP_REDIRECT = "dfp-redirect"
        const val TYPE_BRIEFING_TOPIC_CARD = "topic_card"
        const val TYPE_POST = "post"
        const val TYPE_PROMOTED_ACTION = "promotedAction"
        const val TYPE_PROMOTED_VIDEO = "promotedVideo"
        const val TYPE_FOLLOW_DISCOVERY = "follow_discovery"
        const val TYPE_RATE_ME = "synthetic-rate-me"
        const val TYPE_SECTION = "section"
        const val TYPE_SECTION_COVER = "sectionCover"
        const val TYPE_SECTION_COVER_SYNTHETIC = "synthetic-section-cover"
        const val TYPE_STATUS = "status"
        const val TYPE_VIDEO = "video"
    }
}
