/*
 * Acts as the launcher entry point and finishes itself on every path. It first sets up the core
 * and drops duplicate launches into an existing task, except launches from a custom shortcut. It
 * then fixes the screen orientation and records widget taps. It then routes the user. On a first
 * launch it either opens a stored Play Store referral URL or starts the first-launch flow. On
 * later launches it starts the home screen and opens any URL carried in the intent's data.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import flipboard.json.JsonUtils
import app.usage.UsageEvents
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.util.IntentUtil
import flipboard.util.Logger
import flipboard.util.isOpenableFlipboardURL
import flipboard.util.openUrlInFlipboard

class LaunchActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		CoreInitializer.initialize(this)
		val fromShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
		// When this is not the task root the app is already running, so the activity finishes
		// without starting anything. A custom-shortcut launch carries on anyway.
		if (!isTaskRoot && !fromShortcut) {
			finish()
			return
		}
		if (fromShortcut) {
			FlipboardManager.instance.setLaunchSource("app_icon")
		}
		// Portrait is forced only when the device cannot rotate and the "always_allow_rotation"
		// preference is off; otherwise the user's orientation is used.
		requestedOrientation = if (!FlipboardManager.instance.canRotate && !FlipboardManager.instance.sharedPreferences.getBoolean("always_allow_rotation", false)) {
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		} else {
			ActivityInfo.SCREEN_ORIENTATION_USER
		}
		val launchFromWidget = intent.getStringExtra("launch_from") == "widget"
		if (launchFromWidget) {
			UsageEvents.widgetTap(this.intent, null, null, null)
		}
		if (FlipboardManager.instance.isFirstLaunch) {
			val redirectURL = FlipboardManager.instance.sharedPreferences.getString("key_playstore_flipit_redirect", null)
			var lengthenURLResponse: LengthenURLResponse? = null
			// The preference holds JSON for a LengthenURLResponse. If it is absent or blank, the
			// response stays null and the first-launch flow runs instead.
			if (!redirectURL.isNullOrBlank()) {
				val startupLog = Logger.main
				if (startupLog.isEnabled) {
					Log.i(if ((startupLog === Logger.main)) Logger.tag else Logger.tag + ": " + startupLog.name, "LaunchActivity has a playstore referral")
				}
				lengthenURLResponse = JsonUtils.fromJson(redirectURL, LengthenURLResponse::class.java)
			}
			if (isOpenableFlipboardURL(lengthenURLResponse)) {
				val startupLog = Logger.main
				if (startupLog.isEnabled) {
					Log.i(if ((startupLog === Logger.main)) Logger.tag else Logger.tag + ": " + startupLog.name, "LaunchActivity handling flipit referral")
				}
				openUrlInFlipboard(this, lengthenURLResponse!!.result, "firstlaunch", null)
				val prefs = FlipboardManager.instance.sharedPreferences
				val editor = prefs.edit()
				// The referral is removed only after it is opened, so it is handled once. In the
				// else branch the preference is left in place.
				editor.remove("key_playstore_flipit_redirect")
				editor.apply()
			} else {
				val launchLog = Logger.main
				if (launchLog.isEnabled) {
					Log.i(if ((launchLog === Logger.main)) Logger.tag else Logger.tag + ": " + launchLog.name, "LaunchActivity - either no or not a valid lengthenURLResponse")
				}
				val startIntent = IntentUtil.createFirstLaunchIntent(this)
				// The extra asks the first-launch screen to subscribe to the Play Store referral.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				startIntent.putExtra("subscribe_to_play_store_referral", true)
				startActivity(startIntent)
			}
		} else {
			// On a non-first launch the home opens first, then the notification URL from the
			// intent data opens over it.
			startActivity(createIntent(this, "startup"))
			// A tapped push notification's link opens over the home.
			openUrlInFlipboard(this, intent.dataString, "notification", null)
		}
		// Every path ends here, so this activity never stays on the back stack.
		finish()
	}

	companion object {
		@JvmStatic
		fun createIntent(context: Context, navFrom: String): Intent {
			// Tablet mode goes to the table of contents. There navFrom is not passed on.
			return if (FlipboardManager.instance.homeMode == FlipboardManager.HomeMode.HOME_CAROUSEL) {
				HomeCarouselActivity.createIntent(context, navFrom)
			} else {
				TabletTocActivity.createIntent(context)
			}
		}
	}
}
