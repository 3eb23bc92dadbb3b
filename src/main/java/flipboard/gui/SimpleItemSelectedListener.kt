package flipboard.gui

import android.view.View
import android.widget.AdapterView

/** A selection listener that only needs the selected row; clearing the selection is ignored. */
abstract class SimpleItemSelectedListener : AdapterView.OnItemSelectedListener {
    abstract override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long)

    /**
     * Clearing the selection does nothing; override to react to it.
     */
    override fun onNothingSelected(parent: AdapterView<*>) = Unit
}
