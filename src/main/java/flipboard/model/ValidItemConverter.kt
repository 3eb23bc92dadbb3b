package flipboard.model

/**
 * Turns a feed entry into the ValidItem of its type, or null when it lacks what that type needs
 * (an id, the entry a native ad shows, the link of a section entry) or its type is not shown.
 */
@JvmOverloads
fun FeedItem.toValidItem(isInGroup: Boolean = false): ValidItem<FeedItem>? {
    val itemId = id ?: return null
    val core = ItemCore(
            itemId,
            this,
            flintAd,
            isInGroup,
            clickValue,
            clickTrackingUrls,
            contentQuality ?: "default",
            metricValues,
            sourceURL
    )
    return when (type) {
        ValidItem.TYPE_POST -> PostItem(core)
        ValidItem.TYPE_ALBUM -> AlbumItem(core)
        ValidItem.TYPE_IMAGE -> ImageItem(core)
        ValidItem.TYPE_VIDEO -> VideoItem(core)
        ValidItem.TYPE_STATUS -> StatusItem(core)
        ValidItem.TYPE_SECTION -> section?.let { SectionLinkItem(core, it, it.feedType ?: feedType) }
        ValidItem.TYPE_GROUP -> RoundupItem(core, items.orEmpty().mapNotNull { it.toValidItem(true) })
        ValidItem.TYPE_NATIVE_AD -> refersTo?.let { NativeAdItem(core, it.toValidItem(isInGroup)) }
        ValidItem.TYPE_SECTION_COVER, ValidItem.TYPE_SECTION_COVER_SYNTHETIC -> SectionCoverItem(
                core,
                title,
                section?.remoteid ?: sectionID ?: itemId,
                getAvailableImage()?.toValidImage(),
                feedType,
                description,
                AuthorCore(authorDisplayName, getAuthorSectionLink()?.toValidSectionLink(), authorImage?.toValidImage(), authorUsername)
        )
        else -> null
    }
}
