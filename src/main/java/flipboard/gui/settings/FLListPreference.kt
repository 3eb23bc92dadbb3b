/*
 * Renders a list preference in the app typeface and shows its choices in the app's confirmation
 * dialog instead of the platform list dialog. onBindView styles the row's title and summary each
 * time the row is bound. showDialog builds the choice list from the entries, passes the index of
 * the current value, and writes a picked value back through the change listener.
 */
package flipboard.gui.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.preference.ListPreference
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.gui.dialog.FlipDialog
import flipboard.service.FlipboardManager

/**
 * A list preference that uses the app typeface and lets its title wrap onto two lines.
 */
class FLListPreference : ListPreference {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onBindView(view: View) {
        super.onBindView(view)

        // The !! makes the platform title id a requirement of the bound layout, and a missing view
        // throws here; the summary below has the same requirement.
        val titleView = view.findViewById<TextView>(android.R.id.title)!!
        titleView.typeface = FlipboardManager.instance.typeface
        titleView.isSingleLine = false
        titleView.maxLines = 2

        val summaryView = view.findViewById<TextView>(android.R.id.summary)!!
        summaryView.typeface = FlipboardManager.instance.typeface
    }

    /**
     * Shows the entries in the app's own dialog builder.
     */
    override fun showDialog(state: Bundle?) {

        val clickedDialogEntryIndex: Int

        val value = value
        val values = entryValues
        // The index passed is the position of the current value among entryValues, for example 1
        // for value b in [a, b, c]. It is -1 when there are no values or no match.
        clickedDialogEntryIndex = values?.indexOf(value) ?: -1

        val dlg = FlipDialog.ConfirmationDialogBuilder(context)
        dlg.setTitle(title)
        dlg.setIcon(dialogIcon)
        dlg.setSingleChoiceItems(entries, clickedDialogEntryIndex, DialogInterface.OnClickListener { dialog, which ->
            if (which >= 0 && values != null) {
                val value = values[which].toString()
                if (callChangeListener(value)) {
                    this@FLListPreference.value = value
                }
            }

        })

        val contentView = onCreateDialogView()
        if (contentView != null) {
            onBindDialogView(contentView)
            dlg.setView(contentView)
        } else {
            dlg.setMessage(dialogMessage)
        }

        dlg.show()
    }
}
