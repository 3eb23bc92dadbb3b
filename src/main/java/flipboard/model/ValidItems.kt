package flipboard.model

/** An article or post. */
class PostItem<T>(core: ItemCore<T>) : ValidItem<T>(TYPE_POST, core)

/** A set of images shown together. */
class AlbumItem<T>(core: ItemCore<T>) : ValidItem<T>(TYPE_ALBUM, core)

class ImageItem<T>(core: ItemCore<T>) : ValidItem<T>(TYPE_IMAGE, core)

class VideoItem<T>(core: ItemCore<T>) : ValidItem<T>(TYPE_VIDEO, core)

/** A social network status, e.g. a tweet. */
class StatusItem<T>(core: ItemCore<T>) : ValidItem<T>(TYPE_STATUS, core)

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
        val title: String?,
        val remoteid: String,
        val image: ValidImage?,
        val feedType: String?,
        val description: String?,
        val author: AuthorCore
) : ValidItem<T>(TYPE_SECTION_COVER, core) {
    val authorDisplayName: String?
        get() = author.authorDisplayName
    val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
    val authorImage: ValidImage?
        get() = author.authorImage
}
