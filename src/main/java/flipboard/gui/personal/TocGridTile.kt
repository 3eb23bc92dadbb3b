/*
 * Renders a square tile for a Section, showing its title plus either a sign-in prompt, a loaded
 * image or the head item's title, with a spinner while the section loads. Assigning `section`
 * binds the views at once. On attach, the tile listens to that section's item event bus on the
 * main thread and rebinds when a load finishes, fails or is cancelled. On hover, it lazily
 * inflates an overlay and fills it with up to three non-blank item titles, tinted from the head
 * image's dominant color.
 */
package flipboard.gui.personal

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import flipboard.app.R
import flipboard.common.ColorUtils
import app.util.getColorCompat
import flipboard.toolkit.getDrawableCompat
import flipboard.toolbox.observeOnMain
import app.rx.ApiSubscriber
import core.toolbox.rx.ItemTransformer
import core.toolbox.rx.ApiSingleObserver

import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindView
import flipboard.gui.section.SectionTitles
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.TextUtil
import flipboard.util.bindToView

import io.reactivex.functions.Consumer

/**
 * A tile in the table of contents.
 */
class TocGridTile : FrameLayout {

    private val titleTextView: TextView by bindView(R.id.toc_grid_tile_title)
    val imageView: FLMediaView by bindView(R.id.toc_grid_tile_image)
    private val subtitleTextView: FLStaticTextView by bindView(R.id.toc_grid_tile_subtitle)
    private val gradientOverlayView: View by bindView(R.id.toc_grid_tile_gradient_overlay)
    private val spinnerView: ProgressBar by bindView(R.id.toc_grid_tile_spinner)
    private val hoverViewsStub: ViewStub by bindView(R.id.toc_grid_tile_hover_views_stub)

    /**
     * Assigning null changes nothing visible; the previous binding stays on screen. The event
     * subscription is only made in onAttachedToWindow, so a section set after attach gets no
     * spinner or rebind updates until the tile is reattached.
     */
    var section: Section? = null
        set(value) {
            field = value
            if (value != null) {
                bindSection(value)
                spinnerView.visibility = if (value.isLoading) View.VISIBLE else View.GONE
            }
        }

    /**
     * Read by bindSection, so it must be set before `section`; with the default 0,
     * getDrawableCompat is asked for resource 0.
     */
    var placeholderResId: Int = 0
    /**
     * Stays null until the first hover that happens while the subtitle is hidden.
     */
    private var hoverViews: HoverViews? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            // Subscribes only for the section held at attach time; a section assigned later keeps
            // this subscription pointed at the old one.
            it.itemEventBus.events()
                    .observeOnMain()
                    .doOnNext { event ->
                        when (event) {
                            is Section.Event.Started -> spinnerView.visibility = View.VISIBLE
                            is Section.Event.Finished, is Section.Event.Failed, is Section.Event.Cancelled -> {
                                spinnerView.visibility = View.GONE
                                // After a finished, failed or cancelled load the tile is rebound so
                                // title, image and subtitle reflect the section's current state.
                                bindSection(it)
                            }
                            else -> Unit
                        }
                    }
                    .bindToView(this)
                    .subscribe(ApiSubscriber())
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Resets alpha to 0, so the next show() fades in from transparent instead of jumping in.
        hoverViews?.hide()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        gradientOverlayView.background = SectionTitles.createGradient(
                context.getColorCompat(R.color.gradient_base), 8, 48
        )
        // The spinner's indeterminate drawable is tinted white so it shows against the image and
        // gradient.
        spinnerView.indeterminateDrawable.colorFilter = ColorUtils.colorFilter(Color.WHITE)
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            section?.let { section ->
                if (subtitleTextView.visibility != View.VISIBLE) {
                    // Caching the HoverViews matters because a ViewStub can be inflated only once;
                    // a second inflate() would fail since the stub is no longer in the hierarchy.
                    val hv = hoverViews ?: run {
                        val view = hoverViewsStub.inflate()
                        HoverViews(view).also { hoverViews = it }
                    }
                    // Each item is mapped to a title, blank titles are dropped, and take() limits
                    // the list to the three title views. toList() emits once that limit is reached
                    // or the items complete.
                    section.itemsObservable()
                            .compose(ItemTransformer())
                            .map { feedItem ->
                                // A group shows the title of its first item
                                var target = feedItem
                                if (feedItem.isGroup()) {
                                    feedItem.items?.getOrNull(0)?.let {
                                        target = it
                                    }
                                }
                                SectionTitles.getItemTitle(target).orEmpty()
                            }
                            .filter { it.isNotBlank() }
                            .take(hv.titleViews.size.toLong())
                            .toList()
                            .doOnSuccess(object : Consumer<List<String>> {
                                override fun accept(list: List<String>) {
                                    // The list arrives asynchronously, so the tile may have been
                                    // rebound into a subtitle state in the meantime; in that case
                                    // the overlay is hidden instead of shown.
                                    if (subtitleTextView.visibility == View.VISIBLE) {
                                        hv.hide()
                                    } else if (isHovered && section == this@TocGridTile.section) {
                                        val headItem: FeedItem? = section.headItem
                                        // Overlay tint from the dominant image color, each channel capped at 128
                                        val color: Int = headItem?.getAvailableImage()?.dominantColors?.getOrNull(0)?.let { color ->
                                            Color.argb(150,
                                                    (color shr 16 and 0xff).coerceAtMost(128),
                                                    (color shr 8 and 0xff).coerceAtMost(128),
                                                    (color and 0xff).coerceAtMost(128)
                                            )
                                        } ?: context.getColorCompat(R.color.translucent_black_60)
                                        hv.show(list, color)
                                    }
                                }
                            })
                            .subscribe(ApiSingleObserver())
                }
            }
        } else {
            // Only alpha is animated here; visibility stays VISIBLE until hide() runs on detach or
            // when a later result arrives with the subtitle showing.
            hoverViews?.fadeOut()
        }
    }

    /**
     * Setting isHovered on enter and exit is what drives onHoverChanged. Both events are consumed,
     * and any other action goes to the superclass.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> {
                isHovered = true
                return true
            }
            MotionEvent.ACTION_HOVER_EXIT -> {
                isHovered = false
                return true
            }
            else -> return super.onHoverEvent(event)
        }
    }

    // Height follows width, keeping the tile square
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is passed as an EXACTLY height spec, so a width of 300 px gives a height of
        // exactly 300 px whatever height the parent offered.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY))
    }

    /**
     * Called both on assignment and after each finished load, so every branch resets the state
     * left by an earlier binding.
     */
    private fun bindSection(section: Section) {
        imageView.clear()

        val serviceId = section.service

        var title: CharSequence? = section.title
        if (section.shouldFormatTitle()) {
            title = title?.let { TextUtil.formatTitle(it) }
        }

        titleTextView.text = title

        // Shows the sign-in state when the service requires sign-in and the user has no account
        // for it. The configured tile color is a hex string without '#', so "1E88E5" is parsed as
        // "#1E88E5".
        if (FlipboardManager.instance.requiresSignIn(serviceId) && !FlipboardManager.instance.user.hasServiceAccount(serviceId)) {
            gradientOverlayView.visibility = View.VISIBLE
            val service = FlipboardManager.instance.getConfigService(section.service)
            setBackgroundColor(
                    service.tocServiceTileColor?.let { tileColor -> Color.parseColor("#$tileColor") }
                            ?: context.getColorCompat(R.color.no_content_tile_background)
            )
            subtitleTextView.setText(service.tocSignInText() ?: context.getString(R.string.toc_sign_in_button_description))
            subtitleTextView.visibility = View.VISIBLE
        } else {
            // Clears the sign-in background and subtitle that a previous binding may have left.
            gradientOverlayView.visibility = View.INVISIBLE
            background = null

            subtitleTextView.setText(null as CharSequence?)
            subtitleTextView.visibility = View.GONE

            val placeholder = context.getDrawableCompat(placeholderResId)
            val headItem: FeedItem? = section.headItem
            imageView.setDrawable(placeholder)
            val backgroundUrl = section.tocSection.getBriefingSectionImageUrl()
            // The briefing image takes priority only for briefing-plus users who have an image
            // URL. The gradient overlay appears only once the load emits, so the placeholder shows
            // without it.
            if (FlipboardManager.instance.isBriefingPlus && FlipboardManager.instance.user.isBriefingUser() && backgroundUrl != null) {
                val request = ImageLoader.with(context).load(backgroundUrl)
                request.placeholder(placeholder)
                request.observeInto(imageView).bindToView(this).doOnNext(object : Consumer<View> {
                    override fun accept(view: View) {
                        gradientOverlayView.visibility = View.VISIBLE
                    }
                }).subscribe(ApiSubscriber())
            } else if (headItem != null) {
                val image = headItem.getAvailableImage()
                if (image != null) {
                    val request = ImageLoader.with(context).load(image)
                    request.placeholder(placeholder)
                    request.observeInto(imageView).bindToView(this).doOnNext(object : Consumer<View> {
                        override fun accept(view: View) {
                            gradientOverlayView.visibility = View.VISIBLE
                        }
                    }).subscribe(ApiSubscriber())
                } else {
                    // With a head item that has no image, its title becomes the subtitle. With no
                    // head item at all, only the placeholder shows.
                    subtitleTextView.setText(SectionTitles.getItemTitle(headItem))
                    subtitleTextView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Wraps the inflated overlay and its three title rows; onHoverChanged creates it once per
     * tile.
     */
    private class HoverViews(private val hoverView: View) {
        val titleViews = arrayOf<FLStaticTextView>(
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_1),
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_2),
                hoverView.findViewById(R.id.toc_grid_tile_hover_title_3)
        )

        /**
         * Titles beyond the three views are ignored, and unused rows are hidden. For example, two
         * titles show rows one and two and set row three to GONE; the overlay then fades to full
         * opacity over 200 ms.
         */
        internal fun show(titles: List<String>, color: Int) {
            val size = titles.size
            for ((index, titleView) in titleViews.withIndex()) {
                if (index < size) {
                    titleView.visibility = View.VISIBLE
                    titleView.setText(titles[index])
                } else {
                    titleView.visibility = View.GONE
                }
            }
            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(color)
            hoverView.animate().alpha(1f).setDuration(200).withLayer().start()
        }

        internal fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }

        internal fun fadeOut() {
            hoverView.animate().alpha(0f).setDuration(200).withLayer().start()
        }
    }
}
