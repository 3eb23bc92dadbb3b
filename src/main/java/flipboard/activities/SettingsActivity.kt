/*
 * Builds the settings screen in code by appending rows, in call order, to one list container
 * during onCreate. The rows are headers, switches and text fields bound to keys of the app's
 * shared preferences, link rows holding a ready intent, and debug rows whose intent is only made
 * when clicked. Preference rows read their stored value once, when built, and each later change
 * goes to the editor's apply.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import java.io.File

/**
 * The app's settings: playback of animated images, rotation, and the servers to talk to. Each row
 * writes its preference as soon as it changes.
 */
class SettingsActivity : FlipboardActivity() {
	override val screenName: String
		get() = "settings"

	/**
	 * Resolved on first use, which is the first addSwitch call in onCreate; the row listeners keep
	 * using this same instance.
	 */
	private val prefs by lazy { FlipboardManager.instance.sharedPreferences }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_activity)
		val toolbar = findViewById<FLToolbar>(R.id.settings_toolbar)!!
		toolbar.setTitle(R.string.settings_title)
		val list = findViewById<ViewGroup>(R.id.settings_list)!!
		addSwitch(list, R.string.settings_animate_gifs, "animate_gifs", SettingsDefaults.ANIMATE_GIFS)
		addSwitch(list, R.string.settings_always_allow_rotation, "always_allow_rotation", SettingsDefaults.ALWAYS_ALLOW_ROTATION)
		addLink(list, R.string.settings_accounts, GenericFragmentActivity.createIntent(this, getString(R.string.settings_accounts), 2, "settings"))
		addLink(list, R.string.settings_licences, GenericFragmentActivity.createIntent(this, getString(R.string.settings_licences), 15, "settings"))
		// Blocked users and sign-out are added only for a user with an account; without one, the
		// servers header comes straight after the licences row.
		if (FlipboardManager.instance.user.hasAccount()) {
			addLink(list, R.string.settings_blocked_users, Intent().setClassName(this, MANAGE_BLOCKED_USERS_ACTIVITY))
			addLink(list, R.string.sign_out, Intent().setClassName(this, "flipboard.activities.LogOutActivity"))
		}
		addHeader(list, R.string.settings_servers)
		// A null hint leaves the field without a hint, while the ad server field shows its default
		// URL, so an empty field still shows what applies.
		addTextField(list, R.string.settings_server_base_url, FlapClient.PREF_BASE_URL, null)
		addTextField(list, R.string.settings_ad_server_base_url, ServerSettings.KEY_AD_SERVER_BASE_URL, ServerSettings.getDefaultAdServerUrl())
		addTextField(list, R.string.settings_jira_base_url, "jira_baseurl", null)
		addHeader(list, R.string.settings_debug)
		// The JSON explorer opens on the section last shown, else the first followed one.
		val section = FlipboardManager.instance.currentSection ?: FlipboardManager.instance.user.sections.firstOrNull()
		// The section is read once, when the screen is built, so a later click opens that captured
		// section; when it is null, the sectionId extra is null.
		addDebugRow(list, R.string.settings_json_explorer) {
			Intent().setClassName(this, "flipboard.activities.JsonExplorerActivity").putExtra("sectionId", section?.remoteId)
		}
		addDebugRow(list, R.string.request_log) {
			Intent().setClassName(this, "flipboard.activities.GenericFragmentActivity").putExtra("fragment_title", getString(R.string.request_log))
					.putExtra("generic_fragment_type", 3).putExtra("extra_nav_from", "settings")
		}
		// The screenshot is drawn at click time, because the lambda runs then; the Uri goes as a
		// string extra, and a null Uri gives a null extra.
		addDebugRow(list, R.string.settings_report_issue) {
			Intent().setClassName(this, "flipboard.activities.ReportIssueActivity").putExtra("screenshot", screenshot()?.toString())
		}
	}

	private fun addHeader(list: ViewGroup, titleRes: Int) {
		val header = LayoutInflater.from(this).inflate(R.layout.settings_header_row, list, false) as TextView
		header.setText(titleRes)
		list.addView(header)
	}

	/**
	 * A row that opens the screen [intent] names.
	 */
	private fun addLink(list: ViewGroup, titleRes: Int, intent: Intent) {
		val row = LayoutInflater.from(this).inflate(R.layout.settings_link_row, list, false) as TextView
		row.setText(titleRes)
		row.setOnClickListener { startActivity(intent) }
		list.addView(row)
	}

	/**
	 * A row of the debug tools that opens the screen of the intent [intent] makes.
	 */
	private fun addDebugRow(list: ViewGroup, titleRes: Int, intent: () -> Intent) {
		val row = LayoutInflater.from(this).inflate(R.layout.settings_header_row, list, false) as TextView
		row.setText(titleRes)
		row.setOnClickListener { startActivity(intent()) }
		list.addView(row)
	}

	/**
	 * This screen drawn into a JPEG file in the cache, for a bug report.
	 */
	private fun screenshot(): Uri? {
		val view = window.decorView
		// Before the first layout the decor view measures 0 by 0, and a bitmap of zero size cannot
		// be created, so no screenshot is taken.
		if (view.width == 0 || view.height == 0) {
			return null
		}
		// ARGB_8888 takes 4 bytes a pixel, so a 1080 by 1920 window needs 8,294,400 bytes.
		val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
		view.draw(Canvas(bitmap))
		// The file name is fixed, so each report overwrites the previous screenshot.
		val file = File(cacheDir, "report_issue_screenshot.jpg")
		file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
		return Uri.fromFile(file)
	}

	private fun addSwitch(list: ViewGroup, titleRes: Int, key: String, defaultValue: Boolean) {
		val row = LayoutInflater.from(this).inflate(R.layout.settings_switch_row, list, false) as SwitchCompat
		row.setText(titleRes)
		// The checked state is set before the listener is attached, so showing the stored value
		// does not write it back.
		row.isChecked = prefs.getBoolean(key, defaultValue)
		row.setOnCheckedChangeListener { _, checked -> prefs.edit().putBoolean(key, checked).apply() }
		list.addView(row)
	}

	/**
	 * A text row; an empty text removes the preference, so the default applies again.
	 */
	private fun addTextField(list: ViewGroup, titleRes: Int, key: String, hint: String?) {
		val row = LayoutInflater.from(this).inflate(R.layout.settings_text_row, list, false)
		row.findViewById<TextView>(R.id.settings_text_row_title)!!.setText(titleRes)
		val field = row.findViewById<EditText>(R.id.settings_text_row_value)!!
		field.hint = hint
		// The text is filled before the watcher is added, so loading the stored value does not
		// trigger afterTextChanged.
		field.setText(prefs.getString(key, null))
		field.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
			override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
			override fun afterTextChanged(s: Editable) {
				// Trimmed, so "  abc  " is stored as "abc", and a field holding only spaces
				// removes the key.
				val value = s.toString().trim()
				if (value.isEmpty()) {
					prefs.edit().remove(key).apply()
				} else {
					prefs.edit().putString(key, value).apply()
				}
			}
		})
		list.addView(row)
	}

	companion object {
		/** The screen listing the users the user blocked; it is built apart from this one. */
		private const val MANAGE_BLOCKED_USERS_ACTIVITY = "flipboard.activities.ManageBlockedUsersActivity"
	}
}
