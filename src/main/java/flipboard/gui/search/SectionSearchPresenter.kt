package flipboard.gui.search

import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * A search for sections to pick, searching as soon as it shows. With [pickMode] a tap on a result
 * hands that section to [onSectionPicked]; otherwise it opens the section.
 */
class SectionSearchPresenter(
    activity: FlipboardActivity,
    container: ViewGroup?,
    pickMode: Boolean,
    onSectionPicked: (Section) -> Unit
) {
    /**
     * Without pickMode the callback is dropped, so a tap opens the section instead.
     */
    private val search = SearchPresenter(activity, container, if (pickMode) onSectionPicked else null)
    val view: View = search.view

    init {
        // Starts listening with an empty field. No request is made until the text is non-blank.
        search.load(null)
    }
}
