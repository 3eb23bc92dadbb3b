package flipboard.model

/** A valid item that opens a page of its own when tapped (an article); its page shows in a web view. */
interface ValidClickableItem
