package flipboard.gui.notifications

import flipboard.model.FeedItem

/**
 * One row of a notifications list, of one of the [type]s the notifications adapter draws: a
 * notification ([feedItem]), a header ([title]), the row that loads more, the row that opens what
 * was shared with the user, or the row that says the notifications could not be loaded.
 */
class NotificationItem private constructor(val type: Int) {
    /** The server's notification; set on notification rows only. */
    lateinit var feedItem: FeedItem
        /**
         * Only notification() sets this. Reading it on any other row throws, because a lateinit
         * property that was never set throws when read.
         */
        private set

    /** The text of a header row. */
    var title: String? = null
        private set

    companion object {
        const val TYPE_NOTIFICATION = 0
        const val TYPE_HEADER = 1
        const val TYPE_LOADING = 2
        const val TYPE_SHARED_WITH_YOU = 3
        const val TYPE_NETWORK_ERROR = 4

        fun notification(item: FeedItem) = NotificationItem(TYPE_NOTIFICATION).apply { feedItem = item }

        fun header(title: String) = NotificationItem(TYPE_HEADER).apply { this.title = title }

        /**
         * This is for rows that carry neither a feed item nor a title: loading, shared-with-you
         * and network error.
         */
        fun row(type: Int) = NotificationItem(type)
    }
}
