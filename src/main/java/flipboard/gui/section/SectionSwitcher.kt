/*
 * Shows a dialog of the reader's sections other than this one, labelled by title or else remote
 * id, and opens the one picked.
 */
package flipboard.gui.section

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Lists the reader's other sections from a section's title, to jump straight to one of them.
 */
class SectionSwitcher(private val activity: FlipboardActivity, private val section: Section) {

    fun open() {
        // Matching is by remoteId, so every entry sharing this section's id is left out.
        val sections = FlipboardManager.instance.user.sections.filter { it.remoteId != section.remoteId }
        // With nothing else to list, no dialog opens.
        if (sections.isEmpty()) {
            return
        }
        AlertDialog.Builder(activity)
                .setTitle(section.title)
                .setItems(sections.map { it.title ?: it.remoteId }.toTypedArray()) { dialog, which ->
                    dialog.dismiss()
                    // which indexes the filtered list, in the same order as the labels.
                    SectionNavigator.fromSection(sections[which]).launch(activity, "fast_section_switcher")
                }
                .show()
    }
}
