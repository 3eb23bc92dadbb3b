/*
 * Styles itself in init from dimension resources and keeps one GradientDrawable as its background,
 * recolouring it instead of replacing it. Selection goes through setSelected into showSelection,
 * which changes the fill and text colours together. init calls it with false, so a new tag starts
 * unpicked. measureTagWidth lets a caller size a tag before layout, using the same paint and
 * padding the tag draws with.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import flipboard.app.R

/**
 * One topic as a rounded tag that the user can pick: picked tags are filled with the brand
 * colour. With [touchScalingEnabled] the tag shrinks a little while it is pressed.
 */
class TopicTagView(context: Context) : AppCompatTextView(context) {
    var touchScalingEnabled = false

    private val tagBackground = GradientDrawable()

    init {
        val res = context.resources
        val horizontalPadding = res.getDimensionPixelSize(R.dimen.topic_tag_padding_horizontal)
        val verticalPadding = res.getDimensionPixelSize(R.dimen.topic_tag_padding_vertical)
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        // Uses the pixel unit because getDimension already returns pixels; the default sp unit
        // would scale the size a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.topic_tag_text_size))
        gravity = Gravity.CENTER
        maxLines = 1
        tagBackground.cornerRadius = res.getDimension(R.dimen.topic_tag_corner_radius)
        background = tagBackground
        showSelection(false)
    }

    fun setTopicText(title: String?) {
        text = title
    }

    /** Width the tag needs to show [title] on one line. */
    fun measureTagWidth(title: String?): Int {
        // Adds the horizontal padding to the truncated text width. With 80.6 px of text and 24 px
        // of padding on each side the result is 128. A null title counts as empty and gives the
        // padding alone.
        return paint.measureText(title ?: "").toInt() + paddingLeft + paddingRight
    }

    override fun setSelected(selected: Boolean) {
        // Calling super first keeps the view's selected state in step with the colours shown.
        super.setSelected(selected)
        showSelection(selected)
    }

    private fun showSelection(selected: Boolean) {
        tagBackground.setColor(ContextCompat.getColor(context, if (selected) R.color.brand_red else R.color.gray_light))
        setTextColor(ContextCompat.getColor(context, if (selected) R.color.white else R.color.text_black))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(SCALE_DURATION_MS).start()
                // Release or cancel scales the tag back to full size, so a gesture taken over by a
                // parent does not leave it shrunk.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> animate().scaleX(1f).scaleY(1f).setDuration(SCALE_DURATION_MS).start()
            }
        }
        // The scaling only adds to normal touch handling; super still decides clicks and the
        // return value.
        return super.onTouchEvent(event)
    }

    companion object {
        /**
         * A pressed tag is drawn at 92 percent of its size, reached in 100 ms.
         */
        private const val PRESSED_SCALE = 0.92f
        private const val SCALE_DURATION_MS = 100L
    }
}
