package flipboard.gui.section

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import flipboard.app.R

/**
 * What a magazine with nothing in it yet shows: how to flip the first story into it.
 */
class MagazineEmptyFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val message = TextView(inflater.context)
        message.gravity = Gravity.CENTER
        // This is 16 dp in pixels, rounded down. For example, at density 2.0 it is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        message.setPadding(padding, padding, padding, padding)
        message.setText(R.string.magazine_empty_message)
        return message
    }
}
