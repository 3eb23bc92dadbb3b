/*
 * Converts a raw FeedItem into the typed ValidItem that matches its type field. It first builds
 * one shared ItemCore from the fields every type uses, then picks the subclass and fills in that
 * type's own fields. Group, activity and native ad entries convert their nested entries with this
 * same function, so conversion is recursive. Children of groups are converted with isInGroup set
 * to true.
 */
package flipboard.model

/**
 * Turns a feed entry into the ValidItem of its type, or null when it lacks what that type needs
 * (an id, the entry a native ad shows, the link of a section entry) or its type is not shown.
 */
@JvmOverloads
fun FeedItem.toValidItem(isInGroup: Boolean = false): ValidItem<FeedItem>? {
    // An entry with no id yields null before anything else is built, so every ValidItem made here
    // has an id.
    val itemId = id ?: return null
    // A dateCreated of 0 or less becomes null, and a missing contentQuality becomes "default".
    // Only the first referring entry of status type is converted, and it is kept only if that
    // conversion gives a StatusItem.
    val core = ItemCore(
            itemId,
            this,
            flintAd,
            isInGroup,
            clickValue,
            clickTrackingUrls,
            contentQuality ?: "default",
            metricValues,
            sourceURL,
            title,
            dateCreated.takeIf { it > 0 },
            getAuthorSectionLink()?.toValidSectionLink(),
            sourceDomain,
            null,
            referredByItems?.firstOrNull { it.type == ValidItem.TYPE_STATUS }?.toValidItem() as? StatusItem<FeedItem>
    )
    // The entry's own image comes first, then the image of each child that has one. For example,
    // an own image plus three children, two of them with images, gives three images.
    val images = listOfNotNull(getAvailableImage()?.toValidImage()) + items.orEmpty().mapNotNull { it.image?.toValidImage() }
    return when (type) {
        ValidItem.TYPE_POST -> PostItem(core, strippedExcerptText ?: description, images)
        ValidItem.TYPE_ALBUM -> AlbumItem(core, description, images)
        // An image entry whose image is missing or does not convert yields null, not an ImageItem
        // without a picture.
        ValidItem.TYPE_IMAGE -> getAvailableImage()?.toValidImage()?.let { ImageItem(core, it, authorDisplayName) }
        ValidItem.TYPE_VIDEO -> VideoItem(core, description, images)
        ValidItem.TYPE_AUDIO -> AudioItem(core, description, authorDisplayName, getAvailableImage()?.toValidImage())
        ValidItem.TYPE_STATUS -> StatusItem(core, strippedExcerptText ?: getCaptionText() ?: title, sectionLinks?.mapNotNull { it.toValidSectionLink() }, style)
        // Yields null when the referred entry is missing or does not itself convert.
        ValidItem.TYPE_ACTIVITY -> refersTo?.toValidItem(isInGroup)?.let { ActivityItem(core, it) }
        ValidItem.TYPE_SECTION -> section?.let { SectionLinkItem(core, it, it.feedType ?: feedType) }
        // Children that fail to convert are dropped, and the group is still built with the rest.
        ValidItem.TYPE_GROUP -> if (groupType == "franchise") {
            FranchiseItem(core, description, section?.toValidSectionLink(), numbered, items.orEmpty().mapNotNull { it.toValidItem(true) }, style)
        } else {
            RoundupItem(core, items.orEmpty().mapNotNull { it.toValidItem(true) })
        }
        // Unlike an activity, a native ad survives when its advertised entry fails to convert; its
        // item is then null.
        ValidItem.TYPE_NATIVE_AD -> refersTo?.let { NativeAdItem(core, it.toValidItem(isInGroup)) }
        // The remote id falls back from the section's remoteid, to sectionID, to the entry's own
        // id, so it is never null.
        ValidItem.TYPE_SECTION_COVER, ValidItem.TYPE_SECTION_COVER_SYNTHETIC -> SectionCoverItem(
                core,
                title,
                section?.remoteid ?: sectionID ?: itemId,
                getAvailableImage()?.toValidImage(),
                feedType,
                description,
                AuthorCore(authorDisplayName, getAuthorSectionLink()?.toValidSectionLink(), authorImage?.toValidImage(), authorUsername),
                getAvailableImage()?.attribution
        )
        else -> null
    }
}
