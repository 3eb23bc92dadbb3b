package flipboard.activities

import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * The ad server the app talks to, read from a preference that the settings screen edits, so a run
 * can be pointed at another machine; without one the build's default is used. (The API server's
 * preference is [flipboard.service.FlapClient.PREF_BASE_URL].)
 */
object ServerSettings {
	/** Preference of the ad server's base URL. */
	const val KEY_AD_SERVER_BASE_URL = "adserver_baseurl"

	/**
	 * The hint shown in settings when no ad server is set, read from the app's resources.
	 */
	@JvmStatic
	fun getDefaultAdServerUrl(): String = FlipboardManager.instance.appContext.getString(R.string.ad_server_default_url)
}
