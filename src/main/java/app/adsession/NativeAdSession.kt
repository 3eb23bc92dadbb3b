/*
 * Wraps an OMSDK session for a native ad view; the session is built by OmidManager while the
 * object is constructed, so construction needs OmidManager to have been initialized first.
 */
package app.adsession

import android.content.Context
import android.view.View
import flipboard.model.VendorVerification

open class NativeAdSession(nativeAdView: View, adContext: Context, verificationScripts: List<VendorVerification>?, isAutoPlay: Boolean) : AdSessionWrapper() {

    override val adSession = OmidManager.createNativeSession(nativeAdView, adContext, verificationScripts, isAutoPlay)

    companion object {
        // Returns null instead of a session when OMSDK is inactive, or when construction throws; a
        // thrown exception is logged first.
        fun createSession(nativeAdView: View, adContext: Context, verificationScripts: List<VendorVerification>? = null, isAutoPlay: Boolean = false): NativeAdSession? = try {
            if (OmidManager.isActive) {
                NativeAdSession(nativeAdView, adContext, verificationScripts, isAutoPlay)
            } else null
        } catch (e: Exception) {
            OmidManager.errorLogger.invoke(e, null)
            null
        }
    }
}
