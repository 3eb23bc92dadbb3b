/*
 * Reads true only for VISIBLE; writing false sets GONE, never INVISIBLE.
 */
package app.view

import android.view.View

var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }
