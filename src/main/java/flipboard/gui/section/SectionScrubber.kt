package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * A bar under a section's pages to jump through them: the page in view on the left, the page
 * count on the right, and a slider between them.
 */
class SectionScrubber(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Hears the reader dragging the slider: [onScrubTo] for each page passed, [onScrubFinished]
     * when the slider is let go.
     */
    interface ScrubberCallback {
        fun onScrubTo(position: Int)
        fun onScrubFinished()
    }

    private val leftLabel = TextView(context)
    private val rightLabel = TextView(context)
    private val seekBar = SeekBar(context)
    private var callback: ScrubberCallback? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(leftLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label is 1-based: progress 0 shows page 1.
                leftLabel.text = (progress + 1).toString()
                // Only drags reach the callback; setPosition updates the labels without calling
                // it.
                if (fromUser) {
                    callback?.onScrubTo(progress)
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {
                callback?.onScrubFinished()
            }
        })
        // Starts as one page until the real count is set.
        setNumberOfPages(1)
    }

    fun setScrubberListener(callback: ScrubberCallback?) {
        this.callback = callback
    }

    fun setLeftLabelClick(listener: OnClickListener?) {
        leftLabel.setOnClickListener(listener)
    }

    fun setRightLabelClick(listener: OnClickListener?) {
        rightLabel.setOnClickListener(listener)
    }

    fun setNumberOfPages(pages: Int) {
        // Ten pages give progress 0..9, shown as 1..10. Zero pages still read 1.
        seekBar.max = (pages - 1).coerceAtLeast(0)
        rightLabel.text = pages.coerceAtLeast(1).toString()
    }

    fun setPosition(position: Int) {
        // The SeekBar keeps progress within 0..max, so the label shows the value it actually took.
        seekBar.progress = position
        leftLabel.text = (seekBar.progress + 1).toString()
    }
}
