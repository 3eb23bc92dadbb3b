/*
 * Holds process-wide OMSDK state and builds ad sessions from it. initialize must run first: it
 * sets the partner, the activation flag and the error logger that the wrappers and factories read,
 * and both session builders use the lateinit partner, so calling them earlier throws. Native
 * sessions load the OMID script from a raw resource and attach vendor verification scripts, and
 * injectScript puts the same script into ad HTML. getDeviceVolume turns the music stream level
 * into a ratio from 0 to 1.
 */
package app.adsession

import flipboard.app.R
import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.ScriptInjector
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets

object OmidManager {

    val isActive get() = active

    /**
     * This stays a no-op until initialize replaces it, so any exception the wrappers catch before
     * then is not reported anywhere.
     */
    var errorLogger: (Throwable, String?) -> Unit = { _, _ -> }
        private set

    private lateinit var partner: Partner
    private var active = false

    @JvmStatic
    fun initialize(application: Application, appVersion: String, logToServer: (Throwable, String?) -> Unit) {
        partner = Partner.createPartner("Flipboard", appVersion)
        // Every session factory checks this result through isActive; partner is assigned before
        // activation, so it is set even when activation fails.
        active = Omid.activateWithOmidApiVersion(Omid.getVersion(), application)
        errorLogger = logToServer
        if (!active) {
            logToServer.invoke(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }
    }

    /**
     * Web sessions name the native side as impression owner and pass no video-events owner; the ad
     * view is registered right after creation.
     */
    fun createWebSession(webView: WebView): AdSession = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null, false).let { context ->
        AdSession.createAdSession(context, AdSessionContext.createHtmlAdSessionContext(partner, webView, "")).apply {
            registerAdView(webView)
        }
    }

    fun createNativeSession(nativeAdView: View?, context: Context, scripts: List<VendorVerification>?, isAutoPlay: Boolean): AdSession = run {
        val owner = Owner.NATIVE
        // The second owner is the video-events owner: autoplay sessions get the native owner and
        // others get null; VideoAdSession always passes true, so its sessions can send video
        // events.
        AdSessionConfiguration.createAdSessionConfiguration(owner, if (isAutoPlay) owner else null, false).let { configuration ->
            val scriptString = readOmidScript(context)
            val mediaContentSessionList = mutableListOf<VerificationScriptResource>()
            // Entries with a null or invalid URL are skipped; for example, three scripts where one
            // has a null URL give two resources, and only entries with parameters carry the vendor
            // key.
            scripts?.filter {
                it.url != null && URLUtil.isValidUrl(it.url)
            }?.forEach {
                if (it.verificationParameters != null) {
                    mediaContentSessionList.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendorKey, URL(it.url), it.verificationParameters))
                } else {
                    mediaContentSessionList.add(VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(it.url)))
                }
            }
            AdSession.createAdSession(configuration, AdSessionContext.createNativeAdSessionContext(partner, scriptString, mediaContentSessionList, "")).apply {
                registerAdView(nativeAdView)
            }
        }
    }

    /**
     * The raw resource is read again on every call, and its content is placed into the given ad
     * HTML.
     */
    fun injectScript(context: Context, adHtml: String): String = ScriptInjector.injectScriptContentIntoHtml(readOmidScript(context), adHtml)

    /**
     * Calculates the device's current volume ratio.
     * @return the device's (or view's) volume, from 0.0 to 1.0.
     */
    @JvmStatic
    fun getDeviceVolume(context: Context): Float {
        val audioManager = (context.getSystemService(Context.AUDIO_SERVICE)) as AudioManager
        var result = 0f
        audioManager.run {
            val current = getStreamVolume(AudioManager.STREAM_MUSIC)
            val max = getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            result = computeRatio(current, max)
        }
        return result
    }

    /**
     * Divides volume by maximum volume, while checking for 0 and negatives.
     * @param volume the current volume.
     * @param maxVolume the maximum possible volume.
     * @return the ratio.
     */
    private fun computeRatio(volume: Int, maxVolume: Int): Float =
            if ((maxVolume <= 0) || (volume <= 0)) {
                // Zero or negative inputs return 0 instead of dividing; otherwise a ratio above 1
                // is clamped, so 7 of 15 gives about 0.467 and 20 of 15 gives 1.0.
                0.0f
            } else (1.0f * volume / maxVolume).run {
                if (this > 1.0f) 1.0f else this
            }

    private fun readOmidScript(adContext: Context): String {
        var scriptString = ""
        try {
            // One read fills a buffer sized by available(); if an IOException occurs, it is only
            // logged, and the initial value is returned unchanged.
            adContext.resources.openRawResource(R.raw.omsdk_v1).use { file ->
                val buffer = ByteArray(file.available())
                val bytesRead = file.read(buffer)
                scriptString = String(buffer, 0, bytesRead, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.d("Omid", "Yikes, omid resource not found")
        }
        return scriptString
    }

}
