/*
 * Binds a post-style package item to one of three layouts, chosen by view type in the companion
 * factory. Each layout may omit image or excerpt views, so those fields are nullable and skipped
 * when absent. bind stores the item, hands it to the action bar, attribution and play/pause
 * delegates, then fills images, a numbered title, the excerpt, the avatar and the publisher line.
 * The click listeners set in init read the stored item, so bind must run before any click is
 * handled.
 */
package app.feed.item

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.setTextOrHide
import app.feed.item.PackageFeedAdapter.Companion.ViewType
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FixedAspectRatioFrameLayout
import flipboard.gui.bindColor
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.TextUtil

/**
 * ViewHolder for a [ViewType.ITEM_POST_SMALL] / [ViewType.ITEM_POST_MEDIUM] / [ViewType.ITEM_POST_LARGE] / [ViewType.ITEM_POST_FULL_PAGE] item.
 */
class PostViewHolder private constructor(
	section: Section,
	view: View,
	private val fullPage: Boolean,
	private val actionHandler: SectionContainer.ItemActionHandler
) : PackageViewHolder(view) {

	/**
	 * Set on each bind and read by the click listeners in init.
	 */
	private lateinit var postItem: MediaPackageItem<out ValidItem<FeedItem>>

	/**
	 * Null in layouts that lack this view; the same holds for the other nullable views below.
	 */
	private val aspectRatioFrame: FixedAspectRatioFrameLayout? = itemView.findViewById(R.id.package_item_post_image_aspect_ratio_frame_layout)
	private val imageContainer: View? = itemView.findViewById(R.id.package_item_post_image_container)
	private val imageGroup: FLMediaViewGroup? = itemView.findViewById(R.id.package_item_post_image_group)
	private val imageBackground: FLMediaView? = itemView.findViewById(R.id.package_item_post_image_background)
	private val titleView: TextView = itemView.findViewById(R.id.package_item_post_title)
	private val excerptView: TextView? = itemView.findViewById(R.id.package_item_post_excerpt)
	private val publisherAvatar: FLMediaView = itemView.findViewById(R.id.package_item_post_publisher_avatar)
	private val publisherName: TextView = itemView.findViewById(R.id.package_item_post_publisher_name)

	private val numberTextColor by bindColor(R.color.brand_red)
	private val whiteColor = itemView.context.getColorCompat(R.color.white)

	private val actionBarDelegate = ActionBarViewHolder(itemView, actionHandler, fullPage)
	private val attributionDelegate = AttributionViewHolder(section, itemView, actionHandler, fullPage)
	private val playPauseDelegate = AudioPlayOverlayHolder(itemView, R.id.package_item_post_play_pause_icon, actionHandler)

	init {
		itemView.setOnClickListener { actionHandler.onClickItem(postItem.item, itemView) }
		publisherAvatar.setOnClickListener {
			postItem.authorSectionLink?.let { actionHandler.onClickLink(it) }
		}
	}

	override fun bind(packageItem: PackageItem) {
		@Suppress("UNCHECKED_CAST")
		postItem = packageItem as MediaPackageItem<out ValidItem<FeedItem>>

		actionBarDelegate.bind(postItem)
		attributionDelegate.bind(postItem.item.legacyItem, postItem.isInGroup())
		playPauseDelegate.setItem(postItem.item)

		// Audio items get a square frame; all others get 16:9 (1.7778).
		aspectRatioFrame?.setAspectRatio(if (packageItem is AudioPackageItem) 1.0f else 1.7778f)

		val context = itemView.context
		// Layouts with a background view show only the first image. The others lay out every image
		// in the group.
		if (imageBackground != null) {
			ImageLoader.with(context).load(postItem.getImages()?.firstOrNull()).into(imageBackground)
		} else {
			val images = postItem.getImages()?.map { FLMediaViewGroup.MediaItem.Image(it) }
			// With no images the frame and container are hidden and the excerpt gets 4 lines
			// instead of 2.
			if (images.isNullOrEmpty()) {
				excerptView?.maxLines = 4
				aspectRatioFrame?.isVisible = false
				imageContainer?.isVisible = false
			} else {
				excerptView?.maxLines = 2
				aspectRatioFrame?.isVisible = true
				imageContainer?.isVisible = true
				imageGroup?.setItems(images, null, null)
			}
		}

		// A media count is shown as a red "N. " prefix. For example, count 3 with title "Hi" gives
		// "3. Hi" with only "3. " coloured.
		val formattedTitle: CharSequence? = if (postItem.getMediaCount() == null) {
			postItem.title
		} else {
			SpannableStringBuilder().apply {
				val span = ForegroundColorSpan(numberTextColor)
				// Captures the start offset, which is 0 for the empty builder, before the prefix
				// is appended.
				val length = length
				append("${postItem.getMediaCount()}. ")
				// The exclusive end keeps the title appended next outside the span.
				setSpan(span, length, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
				append(postItem.title)
			}.let { SpannedString(it) }
		}

		titleView.text = formattedTitle

		// Medium and Large share a layout, so the excerpt is hidden for Medium here.
		if (postItem.type == ViewType.ITEM_POST_LARGE) {
			excerptView?.setTextOrHide(postItem.description)
		} else {
			excerptView?.isVisible = false
		}

		val authorImage = postItem.authorSectionLink?.image
		// Hidden when there is no image or the attribution delegate already shows the author, so
		// the author is not shown twice.
		if (authorImage == null || attributionDelegate.isAuthorShown) {
			publisherAvatar.visibility = View.GONE
		} else {
			publisherAvatar.visibility = View.VISIBLE
			val request = ImageLoader.with(context).load(authorImage)
			request.placeholder(R.drawable.avatar_default)
			request.fitCenter()
			request.into(publisherAvatar)
		}

		// Full-page layouts use white text; the others use the theme's primary text colour.
		val textColor = if (fullPage) {
			whiteColor
		} else {
			context.getThemeColor(R.attr.textPrimary)
		}

		publisherName.text = TextUtil.formatItemText(postItem, context, textColor, FlipboardManager.instance.isNightMode, actionHandler::onClickLink)

		run {
			// Resource id 0 clears the start drawable, so a recycled view does not keep the bolt
			// from an earlier item.
			val drawable = if (postItem.isHighQuality) R.drawable.ic_redbolt else 0
			publisherName.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
		}
	}

	companion object ViewHolderFactory {
		operator fun invoke(
			section: Section,
			viewType: ViewType,
			parent: ViewGroup,
			actionHandler: SectionContainer.ItemActionHandler
		): PostViewHolder {
			// Any view type outside the four post types throws IllegalArgumentException.
			val layoutRes = when (viewType) {
				ViewType.ITEM_POST_SMALL -> R.layout.package_item_post_small
				ViewType.ITEM_POST_MEDIUM,
				ViewType.ITEM_POST_LARGE -> R.layout.package_item_post_medium_or_large

				ViewType.ITEM_POST_FULL_PAGE -> R.layout.package_item_post_full_page
				else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PostViewHolder::class.java.simpleName}!")
			}

			val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
			// Full-page mode is derived only from the view type and drives the delegates and the
			// text colour.
			val fullPage = viewType == ViewType.ITEM_POST_FULL_PAGE
			return PostViewHolder(section, view, fullPage, actionHandler)
		}
	}
}
