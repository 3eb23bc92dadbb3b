package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.ContextCompat
import android.util.AttributeSet
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.SocialActions
import flipboard.activities.FlipboardActivity
import flipboard.util.findActivity

/**
 * The app's toolbar: its navigation button shows a back arrow that takes the screen back the way
 * [FlipboardActivity.handleBackNavigation] decides.
 */
class FLToolbar @JvmOverloads constructor(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {
	init {
		// An icon set from XML is kept; the back arrow is only a default.
		if (navigationIcon == null) {
			setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
		}
		// Outside a FlipboardActivity the tap does nothing.
		setNavigationOnClickListener {
			(context.findActivity() as? FlipboardActivity)?.handleBackNavigation()
		}
	}

	private val menuItemClickListeners = mutableListOf<OnMenuItemClickListener>()

	private var dividerPaint: Paint? = null

	/** Draws a thin line along the toolbar's bottom edge while [enabled]. */
	fun setDividerEnabled(enabled: Boolean) {
		dividerPaint = if (enabled) Paint().apply { color = ContextCompat.getColor(context, R.color.gray_light) } else null
		invalidate()
	}

	override fun dispatchDraw(canvas: Canvas) {
		super.dispatchDraw(canvas)
		// A one-dp strip along the bottom; at density 3 it covers the last 3 px. It is drawn after
		// the children, so it lies over them.
		dividerPaint?.let { canvas.drawRect(0f, height - resources.displayMetrics.density, width.toFloat(), height.toFloat(), it) }
	}

	/**
	 * Adds a receiver of taps on the toolbar's menu items; each is asked in turn until one takes
	 * the tap.
	 */
	fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
		menuItemClickListeners.add(listener)
		// Re-sets the toolbar's single listener to one that asks each receiver in order of adding.
		// any stops at the first true; if none takes the tap it returns false.
		setOnMenuItemClickListener { item -> menuItemClickListeners.any { it.onMenuItemClick(item) } }
	}

	// ---- the item screen's toolbar (DetailActivity)

	private var menuSection: Section? = null
	private var menuItem: FeedItem? = null
	private var menuItemForLikes: FeedItem? = null
	private var menuNavFrom = "detail"
	/**
	 * Keeps repeated setupItemMenu calls from adding a second item listener. The one listener
	 * reads the fields, so it follows the latest setup.
	 */
	private var itemMenuListening = false

	/**
	 * Shows the navigation button when [showUp]; with [toHome] (the screen was not opened from
	 * inside the app) it leads to the home screen, reported as coming from [navFrom].
	 */
	fun setupNavigation(showUp: Boolean, toHome: Boolean, navFrom: String?) {
		if (!showUp) {
			// With no icon the navigation button is not shown.
			navigationIcon = null
			return
		}
		// Replaces the back listener set in init.
		setNavigationOnClickListener {
			val activity = context.findActivity() as? FlipboardActivity ?: return@setNavigationOnClickListener
			if (toHome) {
				// Opens home and finishes this screen, so Back does not return to it.
				activity.startActivity(LaunchActivity.createIntent(activity, navFrom ?: "detail"))
				activity.finish()
			} else {
				activity.handleBackNavigation()
			}
		}
	}

	/** Adds an action titled [buttonTitle] (or the section's title) that opens [section]. */
	fun setOriginSection(section: Section, navFrom: String?, buttonTitle: String?) {
		// Title falls back from buttonTitle, to the section title, to the default string.
		val entry = menu.add(Menu.NONE, menuOriginSectionId, Menu.NONE, buttonTitle ?: section.title ?: context.getString(R.string.detail_menu_open_origin))
		entry.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		addMenuItemClickListener(OnMenuItemClickListener { item ->
			if (item.itemId != menuOriginSectionId) return@OnMenuItemClickListener false
			context.startActivity(SectionActivity.createIntent(context, section.remoteId, navFrom ?: "detail", null, null, 0, false))
			true
		})
	}

	/** The web page's actions: open the page shown in [webPage] (its web view) in the browser. */
	fun setupWebMenu(webPage: View, section: Section?, navFrom: String) {
		// Added once per toolbar; a second call keeps the first section and navFrom.
		if (menu.findItem(menuOpenInBrowserId) != null) return
		menu.add(Menu.NONE, menuOpenInBrowserId, Menu.NONE, R.string.detail_menu_open_browser)
		addMenuItemClickListener(OnMenuItemClickListener { item ->
			if (item.itemId != menuOpenInBrowserId) return@OnMenuItemClickListener false
			// The URL is read at tap time, so it follows navigation inside the page. With no web
			// view or no URL, the tap is left unhandled.
			val url = webPage.findViewById<WebView>(R.id.web_preview)?.url ?: return@OnMenuItemClickListener false
			val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("extra_nav_from", navFrom)
			section?.let { intent.putExtra("extra_section_id", it.remoteId) }
			context.startActivity(intent)
			true
		})
	}

	/**
	 * The item's actions: like ([itemForLikes] takes the like), comments when [showComments],
	 * share when [showShare], and flip (the share sheet) when [social].
	 */
	fun setupItemMenu(section: Section, item: FeedItem, showShare: Boolean, showComments: Boolean, itemForLikes: FeedItem, navFrom: String, social: Boolean) {
		menuSection = section
		menuItem = item
		menuItemForLikes = itemForLikes
		menuNavFrom = navFrom
		// Removes every item, including any added by setOriginSection or setupWebMenu.
		menu.clear()
		menu.add(Menu.NONE, menuLikeId, Menu.NONE, context.getString(R.string.detail_menu_like)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		if (showComments) {
			menu.add(Menu.NONE, menuCommentsId, Menu.NONE, context.getString(R.string.detail_menu_comments)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		}
		if (social) {
			menu.add(Menu.NONE, menuFlipId, Menu.NONE, context.getString(R.string.flip_label_flip)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
		}
		// Share is offered only with a source URL, which the share action reads with !!.
		if (showShare && item.sourceURL != null) {
			menu.add(Menu.NONE, menuShareId, Menu.NONE, R.string.share_button)
		}
		if (itemMenuListening) return
		itemMenuListening = true
		addMenuItemClickListener(OnMenuItemClickListener { entry ->
			val activity = context.findActivity() as? FlipboardActivity ?: return@OnMenuItemClickListener false
			val section = menuSection ?: return@OnMenuItemClickListener false
			val item = menuItem ?: return@OnMenuItemClickListener false
			// Without a separate item for likes, the shown item takes the like.
			val itemForLikes = menuItemForLikes ?: item
			when (entry.itemId) {
				menuLikeId -> SocialActions.toggleItemLike(activity, section, item, itemForLikes, menuNavFrom)
				menuCommentsId -> SocialActions.openComments(item, section, activity, menuNavFrom, false)
				menuFlipId -> SocialActions.shareFromView(activity, this, section, item, menuNavFrom, null)
				menuShareId -> SocialActions.openShareActivity(activity, item.sourceURL!!, section)
				else -> return@OnMenuItemClickListener false
			}
			// After any handled action, the Like title is updated from isLiked as it stands right
			// then.
			refreshMenu()
			true
		})
	}

	/** Brings the menu up to date with the item: Like or Unlike. */
	fun refreshMenu() {
		val like = menu.findItem(menuLikeId) ?: return
		// The title follows the item that takes the like, not necessarily the one shown.
		like.setTitle(if (menuItemForLikes?.isLiked == true) R.string.detail_menu_unlike else R.string.detail_menu_like)
	}

	companion object {
		@JvmField
		val menuSaveImageId = View.generateViewId()
		private val menuOriginSectionId = View.generateViewId()
		private val menuOpenInBrowserId = View.generateViewId()
		private val menuLikeId = View.generateViewId()
		private val menuCommentsId = View.generateViewId()
		private val menuFlipId = View.generateViewId()
		private val menuShareId = View.generateViewId()
	}
}
