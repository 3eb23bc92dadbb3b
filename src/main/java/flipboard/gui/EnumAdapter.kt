package flipboard.gui

import android.content.Context
import android.widget.ArrayAdapter

/** A spinner's rows: the constants of [type] in declaration order, each shown by its toString. */
class EnumAdapter<E : Enum<E>>(context: Context, type: Class<E>) :
        ArrayAdapter<E>(context, android.R.layout.simple_spinner_item, type.enumConstants!!) {
    /**
     * The closed spinner shows simple_spinner_item rows, and the open list shows these dropdown
     * rows.
     */
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
}
