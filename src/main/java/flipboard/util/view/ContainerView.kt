package flipboard.util.view

import android.view.View

/** A view that holds other views of a list and says which of its positions take taps. */
interface ContainerView {
    fun getView(): View

    /**
     * Answered per position, so one container can hold rows that take taps and rows that do not.
     */
    fun isEnabledAt(position: Int): Boolean
}
