/*
 * Draws one follow-suggestion row: an avatar on the left, a title and subtitle stacked beside it,
 * and a follow button on the right. Three entry points accept a feed item, a config section or a
 * recommendation item. Each resolves a Section and fills the views; the last two share bindData. A
 * follow-button tap reports the row through onFollow, and a row tap opens the section. onMeasure
 * gives the text whatever width the avatar and button leave, and onLayout places the children in
 * that same left-to-right order.
 */
package flipboard.gui.community

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.Joiner
import flipboard.toolbox.PrefReader
import flipboard.gui.BaseItemView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionNavigator
import flipboard.gui.section.SectionTitles
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.sanitize
import java.util.Locale

class FollowDiscoveryItemView(context: Context) : BaseItemView(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_follow_discovery_list_item, this)
    }

    private val titleView: TextView by bindView(R.id.follow_discovery_list_item_title)

    private val subtitleView: TextView by bindView(R.id.follow_discovery_list_item_subtitle)

    private val avatarView: FLMediaView by bindView(R.id.follow_discovery_list_item_avatar)

    private val followButton: FollowButton by bindView(R.id.follow_discovery_list_item_follow_button)

    private val avatarSize: Int by bindDimen(R.dimen.search_row_magazine_icon_width)

    private val borderThicknessPx: Int by bindDimen(R.dimen.facepile_border_thickness)

    /**
     * Read when the button is clicked, not when the row is bound, so it can be set or changed
     * after binding.
     */
    var onFollow: ((FollowDiscoveryItemView) -> Unit)? = null

    fun setRecommendedTopicItem(feedItem: FeedItem) {
        // Without a remote id no section exists, and the follow button and row click are not
        // wired.
        val section = feedItem.remoteid?.let { remoteId ->
            FlipboardManager.instance.user.findOrCreateSection(
                    remoteId,
                    feedItem.title,
                    null,
                    feedItem.service,
                    feedItem.imageUrl,
                    false)
        }
        // Uppercased in the device's default locale before sanitizing; a null title leaves the
        // text null.
        titleView.text = feedItem.title?.uppercase(Locale.getDefault())?.sanitize()
        // Follower counts: null or 0 hide the subtitle, 1 shows the singular header, and larger
        // counts go through formatFollowerCount into the share string.
        val count = feedItem.followers ?: 0
        val description = if (count != 0) {
            if (count == 1) {
                context.getString(R.string.follower_list_header_singular)
            } else {
                Joiner.format(context.getString(R.string.share_this_passion_format, SectionTitles.formatFollowerCount(count)))
            }
        } else {
            null
        }
        PrefReader.setTextOrHide(subtitleView, description)
        // Topic rows never show an avatar.
        avatarView.visibility = View.GONE
        if (section != null) {
            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }

            setOnClickListener {
                SectionNavigator.fromSection(section).launchActivity(context, "follow_discovery")
            }
        }

    }

    fun setItem(configSection: ConfigSection) {
        // A null remote id gives no section, and bindData then skips the follow wiring.
        val sectionId = configSection.remoteid?.toString()
        val section = sectionId?.let {
            // A section the user already has is reused; otherwise a new one is built from the
            // config data.
            FlipboardManager.instance.user.findSectionById(it) ?: Section(configSection)
        }
        bindData(configSection.title, configSection.description, configSection.imageURL, section)
    }

    fun setItem(recommendationItem: Section.RecommendationItem) {
        val section = recommendationItem.remoteId()?.let {
            FlipboardManager.instance.user.findSectionById(it)
                    ?: Section(it, null, recommendationItem.title(), null, null, false)
        }
        // Only this path passes a follower count; setItem(ConfigSection) relies on the default of
        // 0.
        bindData(recommendationItem.title(), recommendationItem.description(), recommendationItem.image()?.smallestAvailableUrl, section, recommendationItem.followers())
    }

    fun bindData(
            title: String?,
            subtitle: String?,
            imageUrl: String?,
            section: Section?,
            followers: Int = 0
    ) {
        titleView.text = title
        // Example: followers 1 with subtitle "Tech" gives the singular header, the dot separator,
        // then "Tech". With a blank subtitle only the count text is shown. With followers 0 the
        // subtitle is shown alone and may be hidden if null.
        val followerText: String? = if (followers > 0) {
            val followerCount = if (followers == 1) {
                context.getString(R.string.follower_list_header_singular)
            } else {
                Joiner.format(context.getString(R.string.follower_list_header_plural_format), followers)
            }
            if (subtitle == null || subtitle.isBlank()) {
                followerCount
            } else {
                "${followerCount}${context.getString(R.string.dot_separator)}${subtitle}"
            }
        } else {
            subtitle
        }
        PrefReader.setTextOrHide(subtitleView, followerText)
        SectionTitles.loadAvatar(context, title, imageUrl, avatarView, avatarSize, borderThicknessPx)
        if (section != null) {
            followButton.setFrom("follow_discovery")
            followButton.setSection(section)
            followButton.setOnClickListener {
                onFollow?.invoke(this)
            }

            setOnClickListener {
                SectionNavigator.fromSection(section).launchActivity(context, "follow_discovery")
            }
        }
    }

    /**
     * The avatar and button are measured first because their widths, margins included, are
     * reserved before the text is measured. For example, 64 plus 96 leaves the row width minus 160
     * for the title and subtitle.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(followButton, widthMeasureSpec, heightMeasureSpec)

        val totalHorizontalMargin = getMeasuredWidthWithMargins(avatarView) + getMeasuredWidthWithMargins(followButton)
        measureChildWithMargins(titleView, widthMeasureSpec, totalHorizontalMargin, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleView, widthMeasureSpec, totalHorizontalMargin, heightMeasureSpec, 0)

        val totalVerticalPadding = paddingTop + paddingBottom
        // The row is as tall as its tallest column (avatar, stacked texts or button) plus vertical
        // padding.
        val totalHeight = totalVerticalPadding + maxOf(
                getHeightWithMargins(avatarView),
                getHeightWithMargins(titleView) + getHeightWithMargins(subtitleView),
                getHeightWithMargins(followButton)
        )

        // The width is taken straight from the spec size, whatever its mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), totalHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val top = paddingTop
        val bottom = b - t - paddingBottom

        // The value returned by layoutLeft for the avatar is added to the left edge to find where
        // the text starts.
        val textLeft = left + layoutLeft(avatarView, left, top, bottom, Gravity.TOP)
        // The subtitle starts below the title, offset by the value layoutTop returns for the
        // title.
        val textTop = top + layoutTop(titleView, top, textLeft, right, Gravity.LEFT)
        layoutTop(subtitleView, textTop, textLeft, right, Gravity.LEFT)
        // The button is pinned to the right padding edge, top-aligned, in the width onMeasure
        // reserved for it.
        layoutRight(followButton, right, top, bottom, Gravity.TOP)
    }
}
