package app.adsession

import android.content.Context
import android.view.View
import flipboard.model.VendorVerification

class VideoAdSession private constructor(videoAdView: View, context: Context, verificationScripts: List<VendorVerification>?) :
        NativeAdSession(videoAdView, context, verificationScripts, isAutoPlay = true) {

    private var hasLoaded = false
    /**
     * Created from adSession once the superclass has built it.
     */
    private var videoController: d.f.a.a.a.e.j.d_2? = d.f.a.a.a.e.j.d_2.a(adSession)

    fun loaded(isAutoPlay: Boolean) = try {
        // Every video call is a no-op once videoController is null, which startSession causes.
        videoController?.let { controller ->
            // the loaded event is sent only once per session
            if (!hasLoaded) {
                controller.a(d.f.a.a.a.e.j.c_2.a(isAutoPlay, d.f.a.a.a.e.j.b_2.STANDALONE))
                // Set only after a successful send, so a failed send can be retried on a later
                // call.
                hasLoaded = true
            }
        }
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun setSize(width: Float, height: Float) = try {
        videoController?.a(width, height)
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun fireVideoEvent() = try {
        videoController?.a()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun firstQuartile() = try {
        videoController?.b()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun midpoint() = try {
        videoController?.c()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun thirdQuartile() = try {
        videoController?.d()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun collapse() = try {
        videoController?.a(d.f.a.a.a.e.j.a_2.COLLAPSED)
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun expand() = try {
        videoController?.a(d.f.a.a.a.e.j.a_2.EXPANDED)
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun complete() = try {
        videoController?.e()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    /**
     * Called when the user presses the 'skip' button on the video ad.
     */
    fun skip() = try {
        videoController?.f()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    /**
     * After this the controller is dropped, so events such as quartiles, complete or skip are no
     * longer sent.
     */
    override fun startSession() = try {
        // no video events are sent after this point
        videoController = null
        super.startSession()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    companion object {
        /**
         * Returns null when OMID is inactive or construction throws; the error is logged.
         */
        fun createVideoSession(nativeAdView: View, adContext: Context, verificationScripts: List<VendorVerification>?) = try {
            if (OmidManager.isActive) {
                VideoAdSession(nativeAdView, adContext, verificationScripts)
            } else null
        } catch (e: Exception) {
            OmidManager.errorLogger.invoke(e, null)
            null
        }
    }
}
