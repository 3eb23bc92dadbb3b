package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/**
 * The page shown while the reader pulls past the first page (refresh) or the last one (load more):
 * it tells whether letting go now will act.
 */
class PullToRefreshPage(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var labelView: TextView
    private var notOverFlipTextId = R.string.flip_down_to_refresh
    private var overFlipTextId = R.string.release_to_refresh
    private var willRefresh = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The inflated layout must contain this label, or the !! throws.
        labelView = findViewById(R.id.pull_to_refresh_label)!!
        labelView.setText(notOverFlipTextId)
    }

    fun setStateNotOverFlipTextId(textId: Int) {
        notOverFlipTextId = textId
        // The label only changes when it is showing this state now. Otherwise the new text waits
        // until setWillRefresh switches to it.
        if (!willRefresh) {
            labelView.setText(textId)
        }
    }

    fun setStateOverFlipTextId(textId: Int) {
        overFlipTextId = textId
        if (willRefresh) {
            labelView.setText(textId)
        }
    }

    fun setWillRefresh(willRefresh: Boolean) {
        // The text is set only when the state changes, so repeated calls during one pull do not
        // reset the label.
        if (this.willRefresh != willRefresh) {
            this.willRefresh = willRefresh
            labelView.setText(if (willRefresh) overFlipTextId else notOverFlipTextId)
        }
    }
}
