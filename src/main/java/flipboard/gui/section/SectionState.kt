package flipboard.gui.section

import android.os.Bundle
import app.feed.item.SectionPresenter
import flipboard.service.Section

/**
 * What a section screen keeps of a section it shows while the screen is built again (a rotation):
 * the usage of the visit, the subtitle shown, the hints already given and where the list was
 * scrolled to ([listState]). [pageName] is where the screen was opened from.
 */
class SectionState(override val pageName: String?) : SectionPresenter.SectionModel {
    /**
     * Null until a list position is stored. The maps are keyed by section, so one state can hold
     * entries for several sections.
     */
    var listState: Bundle? = null
    override val sectionViews: MutableMap<Section, SectionEvents> = mutableMapOf()
    override val sectionSubtitles: MutableMap<Section, String?> = mutableMapOf()
    override val sectionFlags: MutableMap<Section, Boolean> = mutableMapOf()
}
