/*
 * Builds app model objects from other models: a Commentary from an Account, Magazines from a
 * stored descriptor blob or a list of FeedItems, and FeedSectionLinks from a FeedItem or a
 * Section. Each function returns a fresh object whose fields are copied across one by one. Only
 * feedItemToFeedSectionLink reads shared state, looking up the current user's section by remote id
 * to set the following flag. feedItemToAuthor is a private helper used only by the magazine list
 * conversion.
 */
package flipboard.model.utils

import flipboard.json.JsonUtils
import flipboard.model.Author
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Magazine
import flipboard.service.Account
import flipboard.service.DbCallback
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section

object ConversionHelper {
    @JvmStatic
    fun accountToCommentary(commentaryType: String, text: String?, account: Account): Commentary {
        val comment = Commentary()
        comment.service = account.service
        comment.authorUsername = account.username
        comment.authorDisplayName = account.name
        comment.userid = account.userid
        comment.type = commentaryType
        comment.text = text
        // Only the account icon is set, in the second constructor slot; every other slot of the
        // image stays null.
        comment.authorImage = Image(null, account.icon, null, null, null, null)
        // dateCreated is kept in whole seconds; integer division drops the milliseconds, so 5999
        // ms becomes 5.
        comment.dateCreated = System.currentTimeMillis() / 1000
        // A new comment starts with no section links and a zero comment count.
        comment.sectionLinks = null
        comment.commentCount = 0
        return comment
    }

    @JvmStatic
    fun databaseHandlerToMagazine(handler: DbCallback): Magazine? {
        // A null descriptor blob means nothing was stored, so null is returned instead of parsing.
        val stringForColumn = handler.getBlob("descriptor")
        if (stringForColumn != null) {
            return JsonUtils.fromJson<Magazine>(stringForColumn, Magazine::class.java)
        }
        return null
    }

    @JvmStatic
    fun feedItemListToMagazineList(feedItemList: List<FeedItem>): List<Magazine> {
        // Presized to the input length, since exactly one magazine is produced per item, in the
        // same order.
        val availableMagazines = ArrayList<Magazine>(feedItemList.size)

        for (item in feedItemList) {
            val magazine = Magazine()
            magazine.title = item.getTitle()
            // Only the exact string "public" maps to publicMagazine; any other value, including
            // null, becomes privateMagazine.
            magazine.magazineVisibility = if ("public" == item.getMagazineVisibility()) MagazineVisibility.publicMagazine else MagazineVisibility.privateMagazine
            magazine.remoteid = item.getRemoteid()
            magazine.author = feedItemToAuthor(item)
            magazine.feedType = item.getFeedType()
            magazine.image = item.getImage()
            availableMagazines.add(magazine)
        }
        return availableMagazines
    }

    /**
     * Copies the item's author fields into a new Author, which is attached to each magazine built
     * above.
     */
    @JvmStatic
    private fun feedItemToAuthor(feedItem: FeedItem): Author {
        val author = Author()
        author.authorUsername = feedItem.getAuthorUsername()
        author.authorDisplayName = feedItem.getAuthorDisplayName()
        author.authorImage = feedItem.getAuthorImage()
        author.userid = feedItem.getUserid()
        return author
    }

    @JvmStatic
    fun feedItemToFeedSectionLink(feedItem: FeedItem): FeedSectionLink {
        val link = FeedSectionLink()
        link.remoteid = feedItem.getRemoteid()
        link.title = feedItem.getTitle()

        // Get the new image
        val image = feedItem.getAvailableImage()
        // A small image is built only when the item has an available image with a non-null uri;
        // otherwise link.image stays null.
        var smallImage: Image? = null
        val uri = image?.getImage()
        if (uri != null) {
            smallImage = Image(null, null, uri, null, null, null)
        }
        link.image = smallImage
        link._private = feedItem.get_private()
        // Needs the manager's user to be set up. If the user has no section with this remote id,
        // isFollowingAuthor keeps its default instead of being set to false.
        val section = FlipboardManager.instance.user.findSectionById(link.remoteid)
        if (section != null) {
            link.isFollowingAuthor = section.isInUserToc()
        }
        link.userID = feedItem.getUserid()
        link.description = feedItem.getDescription()
        link.type = feedItem.getFeedType()
        link.service = feedItem.getService()
        return link
    }

    @JvmStatic
    fun sectionToFeedSectionLink(section: Section, type: String?): FeedSectionLink {
        val link = FeedSectionLink()
        link.remoteid = section.remoteId
        link.title = section.title
        // Unlike the feed item conversion, an image is always created here, even when imageUrl is
        // null.
        link.image = Image(null, null, section.imageUrl, null, null, null)
        link._private = section.isPrivate
        // Here the following flag comes straight from the section, with no lookup.
        link.isFollowingAuthor = section.isInUserToc()
        link.userID = section.authorUserId
        link.type = type
        link.service = section.service
        return link
    }
}
