/*
 * Wraps an OMSDK HTML session for an ad WebView; the factory returns null when OMSDK is inactive
 * or when session creation throws, logging the exception.
 */
package app.adsession

import android.webkit.WebView

class WebAdSession private constructor(adWebView: WebView) : AdSessionWrapper() {

    override val adSession = OmidManager.createWebSession(adWebView)

    companion object {
        fun createWebSession(adWebView: WebView) = try {
            if (OmidManager.isActive) {
                WebAdSession(adWebView)
            } else null
        } catch (e: Exception) {
            OmidManager.errorLogger.invoke(e, null)
            null
        }
    }
}
