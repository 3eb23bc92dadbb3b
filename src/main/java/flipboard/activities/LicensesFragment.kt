/*
 * Shows the licence text from the raw licenses resource in a padded, scrolling text view built in
 * code.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import flipboard.app.R

/**
 * The open-source libraries the app is built with and their licences.
 */
class LicensesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(inflater.context)
        // This is 16 dp in pixels; at a density of 2.0 it is 32.
        val padding = (16 * resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        // The whole file is read on the main thread when the view is made, and use closes the
        // stream afterwards.
        text.text = resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() }
        return ScrollView(inflater.context).apply { addView(text) }
    }

    companion object {
        @JvmStatic
        fun newInstance() = LicensesFragment()
    }
}
