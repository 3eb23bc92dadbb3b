package flipboard.util

import android.net.Uri
import flipboard.model.FeedItem

/** What an entry of a feed says about where it came from. */
object FeedItemUtil {
    /** The entry is shown under its author rather than under its publisher. */
    fun isAuthorAttributed(item: FeedItem): Boolean = item.primaryItem.authorSectionLink != null

    /** The entry came to the feed because someone liked it. */
    fun isLike(item: FeedItem): Boolean = item.referredByItems?.any { it.type == "like" } == true

    /** The entry came to the feed because someone flipped it into a magazine. */
    fun isFlip(item: FeedItem): Boolean = item.originalFlip != null || item.primaryItem.magazineSectionLink != null
}

/** The publisher of an address, its host without "www.": "https://www.news.example/a" gives "news.example". */
fun getAttributionFromUrl(url: String): String? = Uri.parse(url).host?.removePrefix("www.")
