/*
 * Handles the install referrer broadcast. It parses the referrer query string into a Play Store
 * URL and asks the server to lengthen any flipit link. It also records an install attribution
 * usage event and saves preinstall and briefing markers to shared preferences. The lengthen
 * request runs asynchronously: LengthenUrlConsumer handles success and ErrorConsumer handles
 * failure, and both report to FirstLaunchState. The intent is then passed on to the Adjust
 * referrer receiver.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import flipboard.app.firstlaunch.FirstLaunchState
import flipboard.toolbox.PrefReader
import app.rx.ApiSubscriber
import com.adjust.sdk.AdjustReferrerReceiver
import flipboard.model.LengthenURLResponse
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import io.reactivex.functions.Consumer
import okhttp3.HttpUrl

class ReferredHandler : BroadcastReceiver() {
    /**
     * On a successful lengthen response, stores its string form under
     * key_playstore_flipit_redirect, then hands the response to FirstLaunchState and marks it
     * complete, in that order.
     */
    private class LengthenUrlConsumer constructor(private val context: Context) : Consumer<LengthenURLResponse> {
        override fun accept(lengthenURLResponse: LengthenURLResponse) {
            val log = Logger.main
            if (log.isEnabled) {
                Log.i(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                        "ReferredHandler lengthenURLResponse: $lengthenURLResponse")
            }
            val sharedPreferences = FlipboardManager.instance.sharedPreferences
            val editor = sharedPreferences.edit()
            editor.putString("key_playstore_flipit_redirect", lengthenURLResponse.toString())
            // apply writes in the background, so the response callback does not block on disk.
            editor.apply()
            FirstLaunchState.setResponse(lengthenURLResponse)
            FirstLaunchState.complete()
        }

    }

    /**
     * Passes any failure of the lengthen request to FirstLaunchState.fail.
     */
    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            FirstLaunchState.fail(throwable)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val queryString = intent.getStringExtra("referrer")
        val log = Logger.main
        if (log.isEnabled) {
            Log.i(if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name, "ReferredHandler.onReceive")
        }
        // Null or whitespace-only referrers skip all parsing but still reach the Adjust receiver
        // at the end.
        if (queryString != null && !queryString.isBlank()) {
            val queryLog = Logger.main
            if (queryLog.isEnabled) {
                Log.i(if (queryLog === Logger.main) Logger.tag else Logger.tag + ": " + queryLog.name,
                        "ReferredHandler queryString: $queryString")
            }
            // The referrer is appended as the query of a fixed Play Store URL so HttpUrl can
            // decode its parameters; for example utm_source=briefing&utm_campaign=x gives
            // queryParameter("utm_source") == "briefing". parse returns null for a URL it cannot
            // read, which skips everything below.
            val url = HttpUrl.parse("https://play.google.com/store/apps/details?$queryString")
            if (url != null) {
                val urlLog = Logger.main
                if (urlLog.isEnabled) {
                    Log.i(if (urlLog === Logger.main) Logger.tag else Logger.tag + ": " + urlLog.name,
                            "ReferredHandler url: $url")
                }
                // flipit is read even when blank or absent, because it is still passed to the
                // attribution event below.
                val flipitURL: String? = url.queryParameter("flipit")
                if (flipitURL != null && !flipitURL.isBlank()) {
                    val flipitLog = Logger.main
                    if (flipitLog.isEnabled) {
                        Log.i(if (flipitLog === Logger.main) Logger.tag else Logger.tag + ": " + flipitLog.name,
                                "ReferredHandler flipitURL: $flipitURL")
                    }
                    val lengthenRequest = FlipboardManager.instance.flapClient.network.lengthenUrl(flipitURL)
                    // doOnNext and doOnError run the consumers as side effects; subscribing with
                    // ApiSubscriber starts the request.
                    PrefReader.observe(lengthenRequest).doOnNext(LengthenUrlConsumer(context)).doOnError(ErrorConsumer).subscribe(ApiSubscriber())
                }

                val utmMedium = url.queryParameter("utm_medium")
                val utmSource = url.queryParameter("utm_source")
                val utmCampaign = url.queryParameter("utm_campaign")
                // The campaign is passed as sectionId, the source as method and the medium as cid.
                // If anything throws, the manager is created from the application context and the
                // event is not retried.
                try {
                    sendInstallAttribution(utmCampaign, url, utmSource, utmMedium, flipitURL)
                } catch (e: Exception) {
                    FlipboardManager.create(context.applicationContext)
                }

                // A seneca medium with a non-blank source marks a preinstall and stores the source
                // as installed_version.
                if ("seneca" == utmMedium && utmSource != null && !utmSource.isBlank()) {
                    FlipboardManager.instance.handlePreinstall()
                    val editor = FlipboardManager.instance.sharedPreferences.edit()
                    editor.putString("installed_version", utmSource)
                    editor.apply()
                }
                // A briefing source sets from_briefing and stores the campaign, which may be null.
                if ("briefing" == utmSource) {
                    val sharedPreferences = FlipboardManager.instance.sharedPreferences
                    val editor = sharedPreferences.edit()
                    editor.putBoolean("from_briefing", true)
                    editor.putString("campaign", utmCampaign)
                    editor.apply()
                }
            }
        }
        // Runs for every broadcast, including empty or unparseable referrers, so Adjust always
        // receives the same intent.
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    companion object {
        /**
         * Builds and submits one install_attribution event. utm_content and utm_term are read
         * directly from the url, and null values are passed to set as they are.
         */
        private fun sendInstallAttribution(sectionId: String?, url: HttpUrl, method: String?, cid: String?, flipitUrl: String?) {
            UsageEvent.create(UsageEvent.EventAction.install_attribution, UsageEvent.EventCategory.app)
                    .set(UsageEvent.CommonEventData.target_id, sectionId)
                    .set(UsageEvent.CommonEventData.type, url.queryParameter("utm_content"))
                    .set(UsageEvent.CommonEventData.item_type, url.queryParameter("utm_term"))
                    .set(UsageEvent.CommonEventData.source, method)
                    .set(UsageEvent.CommonEventData.method, cid)
                    .set(UsageEvent.CommonEventData.url, flipitUrl)
                    .submit()
        }
    }
}
