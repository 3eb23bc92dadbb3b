package flipboard.service

/**
 * Where the user was last: the section and item on screen (see [FlipboardManager.setCurrentItem])
 * and the screen entered last.
 */
class NavigationState {
    /** The name of the screen the user entered last. */
    @Volatile
    var lastEnteredScreen: String? = null

    /**
     * Read live from the manager on every access; nothing is kept here.
     */
    val lastSectionId: String?
        get() = FlipboardManager.instance.currentSection?.remoteId

    val lastItemId: String?
        get() = FlipboardManager.instance.currentItem?.getId()

    val lastItemSourceUrl: String?
        get() = FlipboardManager.instance.currentItem?.getSourceURL()
}
