/*
 * Top bar for a section, with a back button on the left, follow and flip-compose buttons on the
 * right, and a title between them that shows either the section's masthead logo or its text title.
 * onMeasure sizes the three buttons first and gives the title the remaining width. onLayout then
 * places every child from those measured sizes. setSection fills the title and shows or hides the
 * two right-hand buttons for the current user.
 */
package app.feed.item

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.common.ColorUtils
import app.util.getThemeBoolean
import app.util.getThemeColor
import flipboard.gui.BaseItemView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.SectionTitleView
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.TextUtil

class ActionBarView(context: Context) : BaseItemView(context) {
    private val backButton: View
    private val titleView: SectionTitleView
    private val titleText: TextView
    private val titleImage: FLMediaView
    val flipComposeButton: View
    val followButton: FollowButton

    init {
        LayoutInflater.from(this.context).inflate(R.layout.package_action_bar_ngl, this)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.resources.getDimensionPixelSize(R.dimen.package_action_bar_height))

        setBackgroundColor(context.getThemeColor(R.attr.backgroundDefault))

        backButton = findViewById(R.id.package_action_bar_back_button)
        titleView = findViewById(R.id.package_action_bar_title)
        titleView.findViewById<ImageView>(R.id.header_drop_arrow).setColorFilter(ColorUtils.colorFilter(titleView.context.getThemeColor(R.attr.textPrimaryOld)))
        titleText = findViewById(R.id.header_title)
        titleImage = findViewById(R.id.header_title_image)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val translatedLeft = paddingLeft
        val translatedTop = paddingTop
        val translatedRight = right - left - paddingRight
        val translatedBottom = bottom - top - paddingBottom
        layoutLeft(backButton, translatedLeft, translatedTop, translatedBottom, Gravity.CENTER_VERTICAL)
        // Right-hand controls are placed from right to left. Subtracting what layoutRight returns
        // for the follow button gives the edge where the flip-compose button goes, and doing the
        // same again gives contentRight, the limit for the title.
        val rightControlsRight = translatedRight - layoutRight(followButton, translatedRight, translatedTop, translatedBottom, Gravity.CENTER_VERTICAL)
        val contentRight = rightControlsRight - layoutRight(flipComposeButton, rightControlsRight, translatedTop, translatedBottom, Gravity.CENTER_VERTICAL)
        // Right edge at which the title would be centered across the whole bar
        val symmetricRight = translatedRight - (translatedRight - translatedLeft - getMeasuredWidthWithMargins(titleView)) / 2
        // The title is centered across the whole bar unless that would push it under the
        // right-hand buttons. For example, with a box from 0 to 1000 and a title 400 wide,
        // symmetricRight is 1000 - (1000 - 400) / 2 = 700, so the title spans 300 to 700. If the
        // buttons leave contentRight at 600, the title ends at 600 instead.
        val titleRight = Math.min(contentRight, symmetricRight)
        layoutRight(titleView, titleRight, translatedTop, translatedBottom, Gravity.CENTER_VERTICAL)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure side buttons (these define the spacing for the title text)
        measureChildView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(flipComposeButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)

        // Measure title in the width left over by the side buttons
        val contentInsetStart = getMeasuredWidthWithMargins(backButton) + getMeasuredWidthWithMargins(flipComposeButton) + getMeasuredWidthWithMargins(followButton)
        // The buttons' widths with margins are passed as width already used, so the title can take
        // only what is left. For example, a spec 1080 wide with buttons of 120, 100 and 150 leaves
        // the title at most 710, less padding and its own margins.
        measureChildWithMargins(titleView, widthMeasureSpec, contentInsetStart, heightMeasureSpec, 0)

        // The bar reports exactly the sizes of the incoming specs whatever their mode, so the
        // children never change the bar's own size.
        val usedWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val usedHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(usedWidth, usedHeight)
    }

    fun setSection(section: Section) {
        val isDarkTheme = getThemeBoolean(this.context, R.attr.isDarkTheme, false)
        val logo: Image? = if (isDarkTheme) {
            section.meta.mastheadLogoLight
        } else {
            section.meta.mastheadLogoDark
        }

        // The logo is used only when it exists and has a valid URL; a null logo makes the
        // comparison false and falls back to the text title.
        if (logo?.hasValidUrl() == true) {
            titleText.visibility = View.GONE
            titleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE)

            val request = ImageLoader.with(titleImage.context).load(logo)
            request.fitCenter()
            request.into(titleImage)

            titleImage.visibility = View.VISIBLE
        } else {
            val title = if (section.shouldFormatTitle()) {
                section.title?.let { TextUtil.formatTitle(it) }
            } else {
                section.title
            }
            titleText.text = title
            titleText.setTextColor(titleText.context.getThemeColor(R.attr.textPrimaryOld))
            titleText.visibility = View.VISIBLE
            titleImage.visibility = View.GONE
        }

        // flip compose button and follow button
        val user = FlipboardManager.instance.user
        val canFlip = section.canFlipInto(user)
        flipComposeButton.visibility = if (canFlip) View.VISIBLE else View.GONE
        val canFollow = section.canFollow(user)
        followButton.visibility = if (canFollow) View.VISIBLE else View.GONE
        if (canFollow) {
            // The follow button gets the user's own section with the same remoteId when one
            // exists, otherwise the section passed in.
            val userSection = user.findSectionById(section.remoteId)
            followButton.setSection(userSection ?: section)
        }
    }

    fun getSectionTitleView(): SectionTitleView {
        return titleView
    }
}
