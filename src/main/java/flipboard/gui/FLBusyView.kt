package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The app's spinning busy indicator, shown while something loads. */
class FLBusyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    /**
     * It spins with no progress value, so callers never set one.
     */
    init {
        isIndeterminate = true
    }
}
