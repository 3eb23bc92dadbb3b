package flipboard.activities

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.flipboard.bottomsheet.BottomSheetLayout
import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import com.trello.rxlifecycle3.RxLifecycle
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.RxLifecycleAndroid
import flipboard.app.R
import flipboard.app.image.ImageRecycler
import flipboard.flip.FlipView
import flipboard.gui.ToastUtils
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.dialog.LoadingOverlay
import flipboard.gui.section.Group
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Callback
import flipboard.util.Logger
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Base of the app's screens. It keeps the list of live screens, publishes its lifecycle for Rx
 * bindings, hosts an optional bottom sheet around the content, routes back presses through
 * registered listeners, delivers activity results to per-request listeners, flips the screen's
 * flip view with the volume and page keys, and closes on a swipe from the left edge while
 * [touchEnabled] is set.
 */
abstract class FlipboardActivity : AppCompatActivity(), LifecycleProvider<ActivityEvent> {

	/**
	 * Receives the result of one request started with [startActivityForResult].
	 */
	fun interface ActivityResultListener {
		fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
	}

	/**
	 * Gets the first chance at a back press; returns true when it consumed it.
	 */
	fun interface BackPressedListener {
		fun handleBackPressed(): Boolean
	}

	/**
	 * Name of this screen in usage and logs.
	 */
	abstract val screenName: String?

	/**
	 * The section this screen shows, if any.
	 */
	open val defaultSection: Section?
		get() = null

	/**
	 * The feed items currently shown, if any.
	 */
	open val defaultFeedItems: List<FeedItem>?
		get() = null

	/**
	 * The item groups currently shown, if any.
	 */
	open val defaultGroups: List<Group>?
		get() = null

	/**
	 * The view model of this screen, if it keeps one.
	 */
	open fun obtainViewModel(): ActivityViewModel? = null

	/**
	 * While set, a swipe to the right that starts at the left edge closes the screen.
	 */
	@JvmField
	var touchEnabled = true

	/**
	 * True between onResume and onPause; [resumeTime] is when the screen was last resumed (0 while
	 * paused) and [activeTimeMs] the time it was in front before that.
	 */
	@JvmField
	var resumed = false

	@JvmField
	var resumeTime = 0L

	@JvmField
	var activeTimeMs = 0L

	/**
	 * The app's core, and its settings.
	 */
	@JvmField
	val flipboardManager: FlipboardManager = FlipboardManager.instance

	@JvmField
	val sharedPreferences: SharedPreferences = flipboardManager.sharedPreferences

	/**
	 * The toolbar of the screen's layout (the view of id toolbar), if it has one.
	 */
	val toolbar: FLToolbar?
		get() = findViewById(R.id.toolbar)

	/**
	 * Shows [toolbar]'s navigation button: back to the screen before, or home when another app
	 * opened this screen.
	 */
	fun setupToolbar(toolbar: FLToolbar) {
		toolbar.setupNavigation(true, launchedExternally, screenName)
	}

	/**
	 * True once [finish] has been called.
	 */
	val finishing: Boolean
		get() = isFinishing

	/**
	 * True when another screen of this app started this one.
	 */
	@JvmField
	var launchedByFlipboard = false

	/** True when the screen was opened from the app's briefing ("opened_from_seneca"). */
	@JvmField
	var openedFromSeneca = false

	/**
	 * True when this screen was started from outside the app (a link, a widget, a notification).
	 */
	val launchedExternally: Boolean
		get() = !launchedByFlipboard

	/**
	 * True when there are screens of this task below this one to go back to.
	 */
	val hasNavigationHistory: Boolean
		get() = !isTaskRoot

	/**
	 * A BehaviorSubject hands its latest event to each new subscriber, so a stream bound after
	 * onResume still learns that the screen is resumed.
	 */
	private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()
	private val backPressedListeners = mutableListOf<BackPressedListener>()
	/**
	 * Keyed by request code: a second request with the same code replaces the first listener, and
	 * only the second gets the result.
	 */
	private val resultListeners = mutableMapOf<Int, ActivityResultListener>()
	private var bottomSheetEnabled = false
	private var contentRoot: View? = null
	private var flipView: FlipView? = null
	private var readyScheduled = false
	/**
	 * Lazy because the resources are not available while the activity is being constructed; the
	 * same holds for touchSlop.
	 */
	private val edgeWidth by lazy { resources.getDimensionPixelSize(R.dimen.swipe_back_edge_width) }
	/** How far a swipe must go before it counts (a swipe back, a flip). */
	@JvmField
	protected var cancelDistance = 0
	private val touchSlop by lazy { ViewConfiguration.get(this).scaledTouchSlop }
	private var swipeStartX = 0f
	private var swipeStartY = 0f
	private var swipeTracking = false

	/**
	 * Wraps the content in [bottomSheetLayout] when enabled; takes effect at the next setContentView.
	 */
	fun setBottomSheetEnabled(enabled: Boolean) {
		bottomSheetEnabled = enabled
	}

	fun supportsBottomSheet(): Boolean = bottomSheetEnabled

	/**
	 * The sheet host around the content. It is on screen only while the bottom sheet is enabled.
	 */
	val bottomSheetLayout: BottomSheetLayout by lazy { BottomSheetLayout(this) }

	/**
	 * The view this screen set as its content.
	 */
	open val contentView: View
		get() = contentRoot ?: findViewById(android.R.id.content) ?: window.decorView

	/**
	 * The flip view the page keys act on; null when the screen shows none.
	 */
	fun setFlipView(view: FlipView?) {
		flipView = view
	}

	fun registerBackPressedListener(listener: BackPressedListener) {
		backPressedListeners.add(listener)
	}

	fun unregisterBackPressedListener(listener: BackPressedListener) {
		backPressedListeners.remove(listener)
	}

	/**
	 * Up navigation from the toolbar. Without screens below this one, the home screen is opened
	 * first so that leaving does not leave the app.
	 */
	open fun handleBackNavigation() {
		// Started before finish, so leaving the last screen of the task lands on the home screen.
		if (!hasNavigationHistory) {
			startActivity(LaunchActivity.createIntent(this, screenName ?: NAV_FROM_UP))
		}
		finish()
	}

	/**
	 * Called once per creation, after the first resume once the content has been laid out.
	 */
	open fun onReady() {
		activitiesLog.info("%s ready", screenName)
	}

	/**
	 * Lets the content draw behind the status bar when [behindStatusBar] is set.
	 */
	fun configureWindow(behindStatusBar: Boolean) {
		val decorView = window.decorView
		if (behindStatusBar) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
			window.statusBarColor = Color.TRANSPARENT
			decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		} else {
			// Clears only the two layout flags and keeps the other visibility flags.
			decorView.systemUiVisibility = decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).inv()
		}
	}

	/**
	 * True from creation until the screen finishes or is destroyed.
	 */
	fun isRunning(): Boolean = !isFinishing && !isDestroyed

	/**
	 * Shows the dialog that [builder] makes, unless this screen is no longer running.
	 */
	fun showDialogSafely(builder: AlertDialog.Builder) {
		if (isRunning()) {
			builder.show()
		}
	}

	/**
	 * A toast for this screen.
	 */
	fun toast(): ToastUtils = ToastUtils(this)

	/**
	 * A progress overlay shown over this screen while an Rx stream composed with it runs.
	 */
	fun createProgressIndicator(): LoadingOverlay = LoadingOverlay().also { it.host = this }

	/**
	 * The content as it is drawn now, in a pooled bitmap to be given back with
	 * [ImageRecycler.release]; null before the content has a size.
	 */
	fun takeScreenshot(): ImageRecycler.PooledBitmap? {
		val view = contentView
		// Before the first layout the size is 0, and a bitmap of that size cannot be made.
		if (view.width <= 0 || view.height <= 0) {
			return null
		}
		val pooled = ImageRecycler.obtain(view.width, view.height)
		view.draw(Canvas(pooled.bitmap))
		return pooled
	}

	/**
	 * The two-argument startActivityForResult goes through the override below, so the launched-by
	 * extra is added here too.
	 */
	fun startActivityForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
		resultListeners[requestCode] = listener
		startActivityForResult(intent, requestCode)
	}

	override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
		// Screens of this app learn that they were opened from inside it.
		if (intent.component?.packageName == packageName && !intent.hasExtra(EXTRA_LAUNCHED_BY_FLIPBOARD)) {
			// An extra the caller already set is kept, so a caller may pass false on purpose.
			intent.putExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, true)
		}
		super.startActivityForResult(intent, requestCode, options)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Removed on delivery, so each listener gets one result. Codes without a listener only
		// reach super.
		resultListeners.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
	}

	override fun setContentView(view: View) {
		// The screen's own view, not the sheet layout, so contentView and takeScreenshot leave the
		// sheet out.
		contentRoot = view
		if (bottomSheetEnabled) {
			// The sheet layout is reused across calls. It is detached from any earlier parent and
			// emptied first, because a view may have only one parent.
			val sheetLayout = bottomSheetLayout
			(sheetLayout.parent as? ViewGroup)?.removeView(sheetLayout)
			sheetLayout.removeAllViews()
			sheetLayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
			super.setContentView(sheetLayout)
		} else {
			super.setContentView(view)
		}
	}

	override fun setContentView(layoutResID: Int) {
		// Inflated against the content frame so the root's layout params are kept, but not
		// attached, so the call above can wrap it in the sheet.
		setContentView(layoutInflater.inflate(layoutResID, findViewById<ViewGroup>(android.R.id.content), false))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		launchedByFlipboard = intent.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD, false)
		openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false)
		cancelDistance = resources.getDimensionPixelSize(R.dimen.swipe_back_distance)
		// Guarded because forEachActivity may read the list from another thread. Weak references
		// keep the list from holding destroyed screens.
		synchronized(liveActivities) {
			liveActivities.add(WeakReference(this))
		}
		applyOrientation()
		lifecycleSubject.onNext(ActivityEvent.CREATE)
	}

	/** Hides the status bar while the screen was opened full screen ("extra_fullscreen"). */
	fun applyFullscreen() {
		if (intent.getBooleanExtra("extra_fullscreen", false)) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		}
	}

	/** The items the screen shows now, for what is told about the screen (see [onProvideAssistContent]). */
	open fun getDisplayedItems(): List<FeedItem>? = defaultFeedItems

	/** The web address of what the screen shows, if it has one. */
	protected open fun getAmlUrl(): String? = getDisplayedItems()?.firstOrNull()?.sourceURL

	/** Tells the assistant the web page of what the screen shows. */
	override fun onProvideAssistContent(outContent: android.app.assist.AssistContent) {
		super.onProvideAssistContent(outContent)
		getAmlUrl()?.let { outContent.webUri = android.net.Uri.parse(it) }
	}

	/** Portrait only, unless the device may rotate or the user allowed rotation everywhere. */
	protected open fun applyOrientation() {
		val manager = FlipboardManager.instance
		// Rotation is allowed if either the device may rotate or the preference is set.
		requestedOrientation = if (!manager.canRotate && !manager.sharedPreferences.getBoolean("always_allow_rotation", false)) {
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		} else {
			ActivityInfo.SCREEN_ORIENTATION_USER
		}
	}

	override fun onStart() {
		super.onStart()
		lifecycleSubject.onNext(ActivityEvent.START)
	}

	override fun onResume() {
		super.onResume()
		lifecycleSubject.onNext(ActivityEvent.RESUME)
		resumed = true
		resumeTime = System.currentTimeMillis()
		FlipboardManager.instance.navigationState.lastEnteredScreen = screenName
	}

	override fun onPostResume() {
		super.onPostResume()
		// Never reset, so onReady runs once per instance, not on every resume.
		if (!readyScheduled) {
			readyScheduled = true
			// The posted task runs after the pending layout pass. The screen may have finished by
			// then, so it is checked again.
			window.decorView.post {
				if (isRunning()) {
					onReady()
				}
			}
		}
	}

	override fun onPause() {
		// Pause, stop and destroy are published before super, so bound streams end while the
		// activity is still intact.
		lifecycleSubject.onNext(ActivityEvent.PAUSE)
		resumed = false
		// Guards against a pause without a resume. For example, resumed at 10 000 ms and paused at
		// 13 500 ms adds 3 500 to activeTimeMs.
		if (resumeTime > 0) {
			activeTimeMs += System.currentTimeMillis() - resumeTime
			resumeTime = 0
		}
		super.onPause()
	}

	override fun onStop() {
		lifecycleSubject.onNext(ActivityEvent.STOP)
		super.onStop()
	}

	override fun onDestroy() {
		lifecycleSubject.onNext(ActivityEvent.DESTROY)
		synchronized(liveActivities) {
			// Also drops entries whose screens were already collected.
			liveActivities.removeAll { it.get() == null || it.get() === this }
		}
		// Listeners and the flip view are not held past destruction.
		resultListeners.clear()
		backPressedListeners.clear()
		flipView = null
		super.onDestroy()
	}

	override fun onBackPressed() {
		// The latest listener is asked first.
		for (listener in backPressedListeners.asReversed()) {
			if (listener.handleBackPressed()) {
				return
			}
		}
		// The enabled check comes first, so a screen without a sheet never creates the lazy
		// layout.
		if (bottomSheetEnabled && bottomSheetLayout.isSheetShowing()) {
			bottomSheetLayout.dismissSheet()
			return
		}
		super.onBackPressed()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			handleBackNavigation()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		val flipView = flipView
		// Without an adapter, the volume and page keys keep their usual meaning.
		if (flipView != null && flipView.adapter != null) {
			val step = when (keyCode) {
				KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> 1
				KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_PAGE_UP -> -1
				else -> 0
			}
			if (step != 0) {
				val target = flipView.currentPageIndex + step
				// At either end the key is still consumed: volume up on page 0 gives target -1,
				// nothing flips, and the volume does not change.
				if (target >= 0 && target < flipView.pageCount) {
					flipView.flipTo(target, true)
				}
				return true
			}
		}
		return super.onKeyDown(keyCode, event)
	}

	override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
		// The volume keys flip pages while a flip view is shown, so their release is consumed too.
		if (flipView?.adapter != null && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			return true
		}
		return super.onKeyUp(keyCode, event)
	}

	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		if (touchEnabled) {
			when (ev.actionMasked) {
				MotionEvent.ACTION_DOWN -> {
					swipeStartX = ev.x
					swipeStartY = ev.y
					// A sideways flip view past its first page takes the swipe as a flip back.
					val flipView = flipView
					// Only touches that start within edgeWidth pixels of the left edge are
					// tracked.
					swipeTracking = ev.x <= edgeWidth && (flipView == null || flipView.orientation != FlipView.Orientation.HORIZONTAL || flipView.currentPageIndex == 0)
				}
				MotionEvent.ACTION_MOVE -> if (swipeTracking && abs(ev.y - swipeStartY) > touchSlop && abs(ev.y - swipeStartY) > abs(ev.x - swipeStartX)) {
					// A mostly vertical move is a scroll, not a swipe back.
					swipeTracking = false
				}
				MotionEvent.ACTION_UP -> if (swipeTracking) {
					swipeTracking = false
					// The finger must travel more than cancelDistance pixels to the right. A
					// shorter swipe is passed on like any other touch.
					if (ev.x - swipeStartX > cancelDistance) {
						onBackPressed()
						return true
					}
				}
				MotionEvent.ACTION_CANCEL -> swipeTracking = false
			}
		}
		// Apart from a completed swipe back, every event still reaches the views; tracking only
		// watches them.
		return super.dispatchTouchEvent(ev)
	}

	/**
	 * Hidden so that callers can observe the events but cannot push any.
	 */
	override fun lifecycle(): Observable<ActivityEvent> = lifecycleSubject.hide()

	override fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T> = RxLifecycle.bindUntilEvent(lifecycleSubject, event)

	override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindActivity(lifecycleSubject)

	companion object {
		/**
		 * Intent extras a home-screen widget puts on the intents it sends.
		 */
		const val extraWidgetType = "extra_widget_type"
		const val extraWidgetTapType = "extra_widget_tap_type"

		private const val EXTRA_LAUNCHED_BY_FLIPBOARD = "launched_by_flipboard_activity"
		private const val NAV_FROM_UP = "up_navigation"

		private val liveActivities = mutableListOf<WeakReference<FlipboardActivity>>()
		@JvmField
		val activitiesLog = Logger.create("activities")
		/** The log of what the user does on the screens (playback, time spent). */
		@JvmField
		val usageLog = Logger.create("usage")

		/**
		 * Calls [callback] for every live screen of the given type.
		 */
		@JvmStatic
		fun <T : FlipboardActivity> forEachActivity(type: Class<T>, callback: Callback<T>) {
			// A snapshot is taken under the lock and the callbacks run outside it, so a callback
			// that creates or destroys a screen does not change the list being walked.
			val matching = synchronized(liveActivities) {
				liveActivities.mapNotNull { it.get() }.filter { type.isInstance(it) }
			}
			for (activity in matching) {
				callback.call(type.cast(activity)!!)
			}
		}
	}
}
