package flipboard.gui.section.grid

import flipboard.model.Magazine
import flipboard.service.Section

/**
 * A tile of the profile's magazine grid: one of the user's (or a contributed) magazines, or a
 * board shown as its section.
 */
sealed class MagazineGridItem {
    /**
     * title may be null; remoteId may not. remoteId is the key scrollToMagazine matches, for
     * magazines and boards alike.
     */
    abstract val title: String?
    abstract val remoteId: String

    class MagazineItem(val magazine: Magazine) : MagazineGridItem() {
        override val title: String? get() = magazine.title
        override val remoteId: String get() = magazine.remoteid
    }

    class SectionItem(val section: Section) : MagazineGridItem() {
        override val title: String? get() = section.title
        override val remoteId: String get() = section.remoteId
    }
}
