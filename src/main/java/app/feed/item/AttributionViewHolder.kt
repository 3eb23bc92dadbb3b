/*
 * Fills an item's attribution row (an optional circular author avatar and name, plus a reason
 * line) by choosing, from both the item and the section it is listed in, which author and which
 * reason text to show. bind sends status items to bindStatus and every other item to bindItem.
 * Both paths set the avatar, then the name, then the reason, and record in authorShown whether an
 * author appeared, which isAuthorShown exposes. Colors are fixed at construction: invert makes
 * name and reason white, and otherwise they come from theme attributes.
 */
package app.feed.item

import android.content.Context
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.common.ColorUtils
import flipboard.toolbox.Joiner
import app.util.getColorCompat
import flipboard.toolkit.getDrawableCompat
import app.util.getThemeColor
import flipboard.toolbox.ViewTextUtils.setText
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FeedItemUtil
import flipboard.util.ImageLoader
import flipboard.util.TextUtil

class AttributionViewHolder(private val section: Section, itemView: View, private val actionHandler: SectionContainer.ItemActionHandler, invert: Boolean) {
    private val attributionContainer: View = itemView.findViewById(R.id.package_item_attribution_container)
    private val actorAvatar: FLMediaView = itemView.findViewById(R.id.package_item_attribution_actor_avatar)
    private val actorName: TextView = itemView.findViewById(R.id.package_item_attribution_actor_name)
    private val reasonView: TextView = itemView.findViewById(R.id.package_item_attribution_reason)
    private val context: Context = itemView.context
    private val whiteColor: Int = context.getColorCompat(R.color.white)
    /**
     * Kept as a field because bindStatus also tints the service icon with it, so the icon always
     * matches the reason text.
     */
    private val reasonColor: Int = if (invert) whiteColor else context.getThemeColor(R.attr.textTertiary)
    /**
     * Every bind path writes this, so it only reflects the item bound most recently.
     */
    private var authorShown = false

    val isAuthorShown: Boolean
        get() = authorShown

    init {
        val nameColor = if (invert) whiteColor else context.getThemeColor(R.attr.textPrimary)
        actorName.setTextColor(nameColor)
        reasonView.setTextColor(reasonColor)
    }

    fun bind(item: FeedItem, intentJournalMode: Boolean) {
        if (item.isStatus) {
            attributionContainer.setOnClickListener(null)
            // setOnClickListener marks a view clickable even for a null listener, so clickability
            // has to be cleared after it; swapping the two lines would leave the row clickable.
            attributionContainer.isClickable = false
            bindStatus(item)
        } else {
            attributionContainer.setOnClickListener { actionHandler.onAttributionClicked(item) }
            bindItem(item, intentJournalMode)
        }
    }

    private fun bindItem(item: FeedItem, intentJournalMode: Boolean) {
        // Intent journal mode, a hidden attribution or any section override clears the whole row
        // and returns early. This includes any service icon that a previous status bind left on
        // this reused reason view.
        if (intentJournalMode || section.isAttributionHidden() || section.getAttributionOverride() != null) {
            authorShown = false
            actorAvatar.visibility = View.GONE
            setText(actorName, null)
            setText(reasonView, null)
            reasonView.setCompoundDrawables(null, null, null, null)
            return
        }

        // Magazines never take an author link, and author, profile and community sections always
        // take the item's author link. Other sections take it only when FeedItemUtil reports the
        // item as author attributed.
        val authorSectionLink = when {
            section.isMagazine -> null
            section.isAuthorSection() || section.isProfile() || section.isCommunity -> {
                item.primaryItem.authorSectionLink
            }
            FeedItemUtil.isAuthorAttributed(item) -> {
                item.primaryItem.authorSectionLink
            }
            else -> null
        }
        // Title wins over username, so a null title with username "x" shows "x". An author is
        // shown only when a link exists and the chosen name is not blank.
        val authorName = authorSectionLink?.title ?: authorSectionLink?.username
        if (authorSectionLink != null && !authorName.isNullOrBlank()) {
            authorShown = true
            actorAvatar.visibility = View.VISIBLE
            val imageLoader = ImageLoader.with(context)
            imageLoader.circleCrop()
            imageLoader.placeholder(R.drawable.avatar_default)
            imageLoader.load(authorSectionLink.image).into(actorAvatar)
            setText(actorName, authorName)
        } else {
            authorShown = false
            actorAvatar.visibility = View.GONE
            setText(actorName, null)
        }

        // The item's own reason takes precedence over the section meta's.
        val reasonSimple = item.reasonSimple ?: section.meta.reasonSimple
        // Branch order matters. Author and profile sections never get a reason, and without a
        // shown author outside magazines the reason branch answers even when it yields null. So a
        // liked item with no author in a plain section never gets the liked text.
        val attributionString: CharSequence? = when {
            section.isAuthorSection() || section.isProfile() -> null
            !authorShown && !section.isMagazine -> {
                if (reasonSimple == null) {
                    null
                } else if (section.isSameSection(reasonSimple.sectionLinks?.firstOrNull())) {
                    null
                } else {
                    val sectionLink = reasonSimple.sectionLinks?.firstOrNull()
                    // Only a topic link has its title highlighted inside the reason text; any
                    // other link type, or no link, keeps the plain text.
                    if (sectionLink == null || sectionLink.type != "topic") {
                        reasonSimple.text
                    } else {
                        reasonSimple.text?.let { TextUtil.highlight(it, sectionLink.title) }
                    }
                }
            }
            FeedItemUtil.isLike(item) -> context.getString(R.string.liked_this_story)
            FeedItemUtil.isFlip(item) || section.isMagazine || section.isCommunity -> {
                // allowEmpty follows the magazine flag, so in a magazine a missing magazine name
                // gives no reason instead of the generic flipped text.
                buildMagazineText(item, context, section.isMagazine)
            }

            else -> null
        }
        setText(reasonView, attributionString)
        // Clears any service icon a previous status bind put on this reused view.
        reasonView.setCompoundDrawables(null, null, null, null)
    }

    private fun bindStatus(item: FeedItem) {
        // Only items whose service equals that literal get an author, and for every other service
        // the avatar and name are hidden.
        val authorSectionLink = when (item.service) {
            "flipboard" -> item.primaryItem.authorSectionLink
            else -> null
        }
        val authorName = authorSectionLink?.title ?: authorSectionLink?.username
        if (authorSectionLink != null && !authorName.isNullOrBlank()) {
            authorShown = true
            actorAvatar.visibility = View.VISIBLE
            val imageLoader = ImageLoader.with(context)
            imageLoader.circleCrop()
            imageLoader.placeholder(R.drawable.avatar_default)
            imageLoader.load(authorSectionLink.image).into(actorAvatar)
            setText(actorName, authorName)
        } else {
            authorShown = false
            actorAvatar.visibility = View.GONE
            setText(actorName, null)
        }
        val attributionString = when {
            // For tweets, a blank primary name gives no text and a plain tweet names one author. A
            // retweet names both authors, or gives nothing when the original has no display name.
            item.primaryItem.isAttributionTweet -> {
                val primaryName = item.primaryItem.authorDisplayName
                if (primaryName.isNullOrBlank()) {
                    null
                } else if (!item.primaryItem.isRetweetText) {
                    Joiner.format(context.getString(R.string.author_tweeted_item_format), primaryName)
                } else {
                    val originalName = item.primaryItem.findOriginal().authorDisplayName
                    if (originalName != null) {
                        Joiner.format(context.getString(R.string.author_retweeted_author_format), primaryName, originalName)
                    } else {
                        null
                    }
                }
            }
            item.primaryItem.isAttributionYouTube -> {
                context.getString(R.string.youtube)
            }
            // Outside tweets and video, the flip text appears only after an author was shown, and
            // never in author or profile sections.
            authorShown && !section.isAuthorSection() && !section.isProfile() -> {
                buildMagazineText(item, context, section.isMagazine)
            }
            else -> null
        }
        setText(reasonView, attributionString)
        val reasonIcon = when {
            // A blank reason gets no icon even for a tweet or video, and the tweet check comes
            // first, as it does for the text.
            attributionString.isNullOrBlank() -> null
            item.primaryItem.isAttributionTweet -> R.drawable.ic_service_twitter
            item.primaryItem.isAttributionYouTube -> R.drawable.ic_service_youtube
            else -> null
        }
        // setCompoundDrawables draws a drawable only within bounds already set on it, so each icon
        // is given a square of the dimension size before use.
        val reasonIconDrawable = reasonIcon?.let {
            var drawable = context.getDrawableCompat(it)
            drawable = ColorUtils.tint(drawable, reasonColor)!!
            val reasonIconSize = context.resources.getDimensionPixelSize(R.dimen.package_item_attribution_reason_icon_size)
            drawable.setBounds(0, 0, reasonIconSize, reasonIconSize)
            drawable
        }
        reasonView.setCompoundDrawables(reasonIconDrawable, null, null, null)
    }

    companion object {
        // Text naming the magazine the item was flipped into, or a generic flip text
        private fun buildMagazineText(item: FeedItem, context: Context, allowEmpty: Boolean): String? {
            val magazineName = item.primaryItem.magazineSectionLink?.title
            if (magazineName.isNullOrBlank()) {
                return if (!allowEmpty) context.getString(R.string.flipped_this_story) else null
            }
            return Joiner.format(context.getString(R.string.flipped_item_into_format), magazineName)
        }
    }
}
