package flipboard.sources

import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Picks the sources of a new board: the topics and sources the user follows, each with a check
 * box, and a button that searches for more ([onSearch]); a section found that way joins the list
 * checked. [onSelectionChanged] gets the checked sections each time they change.
 */
class SourcePickerPresenter(
    activity: FlipboardActivity,
    private val onSelectionChanged: (List<Section>) -> Unit,
    onSearch: (SourcePickerPresenter) -> Unit
) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.source_picker, null, false)
    private val listView: LinearLayout = view.findViewById(R.id.source_picker_list)
    private val rows = mutableListOf<Pair<CheckBox, Section>>()

    init {
        view.findViewById<View>(R.id.source_picker_search).setOnClickListener { onSearch(this) }
        // The header section and profiles are left out; the sections already followed start
        // unchecked.
        FlipboardManager.instance.user.sections
            .filter { !it.isHeaderSection() && !it.isProfile() }
            .forEach { addRow(it, false) }
    }

    /** Adds [section] checked, or checks it when it is listed already. */
    fun addSection(section: Section) {
        // Rows are matched by remoteId, so a section is listed once.
        val listed = rows.firstOrNull { it.second.remoteId == section.remoteId }
        if (listed != null) {
            // Checking a box that was unchecked fires its listener, which reports the selection; a
            // box already checked reports nothing.
            listed.first.isChecked = true
        } else {
            addRow(section, true)
            // addRow sets the check before adding the listener, so the new selection is reported
            // here.
            notifySelection()
        }
    }

    private fun addRow(section: Section, checked: Boolean) {
        val box = LayoutInflater.from(view.context).inflate(R.layout.source_picker_row, listView, false) as CheckBox
        box.text = section.title
        box.isChecked = checked
        box.setOnCheckedChangeListener { _, _ -> notifySelection() }
        listView.addView(box)
        rows.add(box to section)
    }

    private fun notifySelection() {
        onSelectionChanged(rows.filter { it.first.isChecked }.map { it.second })
    }
}
