package flipboard.gui.toc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionLoader
import flipboard.toolbox.observeOnMain
import flipboard.util.ImageLoader
import flipboard.util.bindToView

/**
 * The cover of the tablet table of contents: the lead story of the user's cover stories, full
 * page. A tap opens the cover stories section.
 */
class CoverPage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private lateinit var imageView: ImageView
    private lateinit var titleView: TextView

    /**
     * Finds the page's views and binds the cover stories; called once after inflation.
     */
    fun setup() {
        imageView = findViewById(R.id.tablet_cover_page_image)
        titleView = findViewById(R.id.tablet_cover_page_title)
        setOnClickListener {
            // Reads coverStories at tap time rather than keeping the section that was bound at
            // setup.
            SectionNavigator.fromSection(FlipboardManager.instance.user.coverStories).launchActivity(context, "toc_cover")
        }
        bindCoverStories()
        // Binds what is already loaded, then asks for a fresh load.
        SectionLoader.load(FlipboardManager.instance.user.coverStories)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The lead story may have changed while the page was off screen, and changes with each load.
        if (::imageView.isInitialized) {
            bindCoverStories()
            // Rebinds after each finished load of the cover stories.
            FlipboardManager.instance.user.coverStories.itemEventBus.events()
                    .filter { it is Section.Event.Finished }
                    .observeOnMain()
                    .bindToView(this)
                    .subscribe { bindCoverStories() }
        }
    }

    private fun bindCoverStories() {
        val headItem = FlipboardManager.instance.user.coverStories.headItem
        // Without a lead story, the section's own title fills the page.
        titleView.text = headItem?.title ?: FlipboardManager.instance.user.coverStories.title
        val image = headItem?.getAvailableImage()
        if (image == null) {
            // Cleared so an earlier story's picture does not stay beside a new title.
            imageView.setImageDrawable(null)
        } else {
            ImageLoader.with(context).load(image).into(imageView)
        }
    }
}
