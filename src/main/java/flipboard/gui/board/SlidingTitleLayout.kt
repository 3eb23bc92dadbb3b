package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import flipboard.app.R
import flipboard.model.Image
import flipboard.util.ImageLoader

/**
 * The title strip above the home carousel: one title (or masthead logo) per page, sliding with the
 * pager so the current page's title sits in the middle and its neighbours peek in at the sides.
 */
class SlidingTitleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), ViewPager.OnPageChangeListener {

    /**
     * What the strip shows for each page of the pager it follows.
     */
    interface ElementsProvider {
        fun getElementCount(): Int
        fun getTitle(position: Int): CharSequence
        /** The masthead logo shown instead of the title, or null to show the title. */
        fun getPageLogo(position: Int): Image?
        /** The title of this page fades out while the strip scrolls into the last page. */
        fun isPageRemovable(position: Int): Boolean
        /** This page brings its own title, so the strip shows none for it. */
        fun hasOwnTitle(position: Int): Boolean
    }

    private val elements = ArrayList<View>()
    /**
     * Kept parallel to [elements]: index i holds the flag for page i.
     */
    private val removable = ArrayList<Boolean>()
    private var scrollPosition = 0f
    private var removeProgress = 0f
    private val titleSpacing = resources.getDimensionPixelSize(R.dimen.home_carousel_title_spacing)
    private val logoHeight = resources.getDimensionPixelSize(R.dimen.home_carousel_logo_height)

    fun setPager(viewPager: ViewPager) {
        viewPager.addOnPageChangeListener(this)
        // Starts from the pager's current page, so the strip is placed correctly before the first
        // scroll.
        scrollPosition = viewPager.currentItem.toFloat()
    }

    /**
     * Rebuilds the strip from the provider, e.g. after the pages changed or a title was renamed.
     */
    fun setElements(provider: ElementsProvider) {
        // Only the views this strip added are removed, and any other children stay.
        elements.forEach { removeView(it) }
        elements.clear()
        removable.clear()
        for (position in 0 until provider.getElementCount()) {
            val logo = provider.getPageLogo(position)
            val element: View = if (logo != null) {
                ImageView(context).apply {
                    adjustViewBounds = true
                    // Logos get a fixed height, and adjustViewBounds keeps their aspect ratio for
                    // the width.
                    layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, logoHeight, Gravity.CENTER_VERTICAL)
                    ImageLoader.with(context).load(logo).into(this)
                }
            } else {
                TextView(context).apply {
                    text = provider.getTitle(position)
                    setSingleLine()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.home_carousel_title_text_size))
                    setTextColor(context.resources.getColor(R.color.home_carousel_title, null))
                    layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
                }
            }
            if (provider.hasOwnTitle(position)) {
                // A hidden element keeps its slot, so indices still match pager positions. It is
                // never laid out, so its width stays 0 and it takes up only the spacing.
                element.visibility = View.GONE
            }
            elements.add(element)
            removable.add(provider.isPageRemovable(position))
            addView(element)
        }
        // Widths are known only after layout, and onLayout places the elements again.
        requestLayout()
    }

    /**
     * Called while the carousel scrolls into its last page: [offset] runs from 0 to 1, the strip is
     * scaled by [titleBarScale] and moved up by [headerOffset] pixels, as the last page asks.
     */
    fun setScrollOffset(offset: Float, titleBarScale: Float, headerOffset: Float) {
        removeProgress = offset
        scaleX = titleBarScale
        scaleY = titleBarScale
        translationY = headerOffset
        placeElements()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        placeElements()
    }

    /**
     * Neighbouring elements stand half of each one's width plus spacing apart, centre to centre, and
     * the strip slides from one page's element to the next, so halfway between pages 1 and 2 both
     * titles are equally far from the centre. An element that does not fit whole in the strip is not
     * shown, so no title runs under another or under the button beside the strip.
     */
    private fun placeElements() {
        if (elements.isEmpty()) return
        val middles = FloatArray(elements.size)
        for (position in 1 until elements.size) {
            // For example, widths 100 and 60 with spacing 20 put middle 1 at 0 + 80 + 20 = 100.
            middles[position] = middles[position - 1] + (elements[position - 1].width + elements[position].width) / 2f + titleSpacing
        }
        // Clamped so scrolling past the last element, or a pager with more pages than elements,
        // cannot index out of range.
        val page = scrollPosition.toInt().coerceIn(0, elements.size - 1)
        // Interpolates between two middles: a scroll position of 1.5 with middles 100 and 220
        // gives 160. On the last element the step is 0.
        val scrolled = middles[page] + (scrollPosition - page) * (middles[minOf(page + 1, elements.size - 1)] - middles[page])
        val center = width / 2f
        for ((position, element) in elements.withIndex()) {
            val distance = position - scrollPosition
            // Puts the element's middle at the strip's centre, shifted by its distance from the
            // scrolled point.
            val left = center + middles[position] - scrolled - element.width / 2f
            // Moves the element by translation relative to its laid-out left edge, so no new
            // layout pass is needed while scrolling.
            element.translationX = left - element.left
            // An element that does not fit whole is hidden. Otherwise alpha drops by half per page
            // of distance: the current page 1, a neighbour 0.5, two pages away 0.
            val fade = if (left < 0 || left + element.width > width) 0f else 1f - minOf(1f, Math.abs(distance) * 0.5f)
            // Removable titles also fade with removeProgress and are gone when it reaches 1.
            element.alpha = if (removable[position]) fade * (1f - removeProgress) else fade
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // For example, page 2 scrolled 30% towards page 3 gives 2.3.
        scrollPosition = position + positionOffset
        placeElements()
    }

    override fun onPageSelected(position: Int) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit
}
