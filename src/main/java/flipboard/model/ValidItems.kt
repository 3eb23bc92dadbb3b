package flipboard.model

/** An article or post: its excerpt and pictures. */
class PostItem<T>(core: ItemCore<T>, val excerpt: String? = null, val images: List<ValidImage>? = null) : ValidItem<T>(TYPE_POST, core), ValidClickableItem

/** A set of images shown together. */
class AlbumItem<T>(core: ItemCore<T>, val description: String? = null, val images: List<ValidImage> = emptyList()) : ValidItem<T>(TYPE_ALBUM, core)

/** A picture; the converter makes one only for an entry that has an image. */
class ImageItem<T>(core: ItemCore<T>, val image: ValidImage, val authorDisplayName: String?) : ValidItem<T>(TYPE_IMAGE, core)

/**
 * A video: its description and its pictures, any of which may be absent.
 */
class VideoItem<T>(core: ItemCore<T>, val description: String? = null, val images: List<ValidImage>? = null) : ValidItem<T>(TYPE_VIDEO, core)

/** A piece of audio: who performs it and its album art. */
class AudioItem<T>(core: ItemCore<T>, val description: String?, val artist: String?, val albumArtImage: ValidImage?) : ValidItem<T>(TYPE_AUDIO, core)

/**
 * A social network status, e.g. a tweet: its [text], the sections it links, and its [style]
 * ("intro" for a section's introduction).
 */
class StatusItem<T>(core: ItemCore<T>, val text: String? = null, val sectionLinks: List<ValidSectionLink>? = null, val style: String? = null) : ValidItem<T>(TYPE_STATUS, core)

/** Someone's action on an item (a flip, a like), shown as the item it [refersTo]. */
class ActivityItem<T>(core: ItemCore<T>, val refersTo: ValidItem<T>) : ValidItem<T>(TYPE_ACTIVITY, core)

/**
 * A titled group of items from one franchise, optionally [numbered], with a link to the whole
 * franchise ([sectionLink]) and a [style] its statuses take.
 */
class FranchiseItem<T>(
        core: ItemCore<T>,
        val description: String?,
        val sectionLink: ValidSectionLink?,
        val numbered: Boolean,
        val items: List<ValidItem<T>>,
        val style: String?
) : ValidItem<T>(TYPE_GROUP, core)

/** A link to another section. */
class SectionLinkItem<T>(
        core: ItemCore<T>,
        val sectionLink: FeedSectionLink,
        val feedType: String?
) : ValidItem<T>(TYPE_SECTION, core)

/** A group of items shown under one title, e.g. a story roundup. */
class RoundupItem<T>(
        core: ItemCore<T>,
        val items: List<ValidItem<T>>
) : ValidItem<T>(TYPE_GROUP, core)

/** An ad shown as a feed item: item is the content it advertises. */
class NativeAdItem<T>(
        core: ItemCore<T>,
        val item: ValidItem<T>?
) : ValidItem<T>(TYPE_NATIVE_AD, core)

/** The cover of a section, shown as its header. */
data class SectionCoverItem<T>(
        override val core: ItemCore<T>,
        override val title: String?,
        val remoteid: String,
        val image: ValidImage?,
        val feedType: String?,
        val description: String?,
        val author: AuthorCore,
        /** Who the cover's picture is by, when the cover names it. */
        val imageAttribution: String? = null
) : ValidItem<T>(TYPE_SECTION_COVER, core) {
    // Synthetic covers carry TYPE_SECTION_COVER as well, since the type is fixed in the
    // constructor call. The author fields read through author.
    val authorDisplayName: String?
        get() = author.authorDisplayName
    // Overrides the base link with the cover author's, so both views of the item agree.
    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
    // Null when the author has no picture.
    val authorImage: ValidImage?
        get() = author.authorImage
}
