package flipboard.model

/**
 * A notification pushed to the device: who it is for, what it says and the link it opens. Times are
 * seconds since the epoch.
 */
class NotificationMessage {
    /** The user the notification is for. */
    var uid: String? = null
    var title: String? = null
    /** The notification's text. */
    var alert: String? = null
    /** The link opened when the notification is tapped. */
    var actionURL: String? = null
    /** "true" when the notification is shown whoever is signed in. */
    var ignoreUid: String? = null
    var smallImage: String? = null
    var largeImage: String? = null
    /**
     * Seconds since the epoch, as is expireAt.
     */
    var dateSent: Long = 0
    /** After this time the notification is no longer shown; 0 for never. */
    var expireAt: Long = 0
    var usage_event_type: String? = null
    var flab_cell_id: String? = null
    var flab_experiment_id: String? = null
    /** Notifications of one group are shown together. */
    var group: Group = Group()

    /** The group a notification is shown in. */
    class Group {
        var id: String = "default"
    }
}
