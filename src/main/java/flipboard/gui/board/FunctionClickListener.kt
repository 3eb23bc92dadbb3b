/*
 * Adapts a Kotlin lambda to a click listener and discards its result.
 */
package flipboard.gui.board

import android.view.View

internal class FunctionClickListener(private val callback: (View) -> Any) : View.OnClickListener {
    override fun onClick(view: View) {
        callback.invoke(view)

    }
}
