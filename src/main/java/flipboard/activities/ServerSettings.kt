package flipboard.activities

import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * The servers the app talks to. Each is read from a preference that the settings screen edits,
 * so a run can be pointed at another machine; without one the build's default is used.
 */
object ServerSettings {
	/** Preference of the API server's base URL. */
	const val KEY_SERVER_BASE_URL = "server_baseurl"

	/** Preference of the ad server's base URL. */
	const val KEY_AD_SERVER_BASE_URL = "adserver_baseurl"

	@JvmStatic
	fun getDefaultAdServerUrl(): String = FlipboardManager.instance.appContext.getString(R.string.ad_server_default_url)
}
