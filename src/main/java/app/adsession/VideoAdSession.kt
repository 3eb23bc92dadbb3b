/*
 * Extends the native session with OMSDK video events, and always builds the underlying session as
 * autoplay so that a video-events owner is set. Each event method forwards to the VideoEvents
 * object, logs and swallows any exception, and returns null on failure. finishSession clears the
 * controller first, so later event calls do nothing, and loaded is reported at most once per
 * instance. Instances come only from createVideoSession, which returns null when OMSDK is
 * inactive.
 */
package app.adsession

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.video.PlayerState
import com.iab.omid.library.flipboard.adsession.video.Position
import com.iab.omid.library.flipboard.adsession.video.VastProperties
import com.iab.omid.library.flipboard.adsession.video.VideoEvents
import flipboard.model.VendorVerification

class VideoAdSession private constructor(videoAdView: View, context: Context, verificationScripts: List<VendorVerification>?) :
        NativeAdSession(videoAdView, context, verificationScripts, isAutoPlay = true) {

    private var hasLoaded = false
    /**
     * The parent constructor has already set adSession when this runs; if createVideoEvents throws
     * here, the exception reaches createVideoSession, which logs it and returns null.
     */
    private var videoController: VideoEvents? = VideoEvents.createVideoEvents(adSession)

    fun loaded(isAutoPlay: Boolean) = try {
        // Every video call is a no-op once videoController is null, which finishSession causes.
        videoController?.let { controller ->
            // the loaded event is sent only once per session
            if (!hasLoaded) {
                // The isAutoPlay given here only describes the ad in the loaded event; the
                // session's video-events owner was fixed at construction.
                controller.loaded(VastProperties.createVastPropertiesForNonSkippableVideo(isAutoPlay, Position.STANDALONE))
                hasLoaded = true
            }
        }
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun start(duration: Float, volume: Float) = try {
        // Duration and volume are passed through unchanged; OmidManager.getDeviceVolume gives a
        // volume already in the range 0 to 1.
        videoController?.start(duration, volume)
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun pause() = try {
        videoController?.pause()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun resume() = try {
        videoController?.resume()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun firstQuartile() = try {
        videoController?.firstQuartile()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun midpoint() = try {
        videoController?.midpoint()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun thirdQuartile() = try {
        videoController?.thirdQuartile()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun collapse() = try {
        // Collapse and expand are both sent as player state changes, not as separate events.
        videoController?.playerStateChange(PlayerState.COLLAPSED)
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun expand() = try {
        videoController?.playerStateChange(PlayerState.EXPANDED)
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun complete() = try {
        videoController?.complete()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    /**
     * Called when the user presses the 'skip' button on the video ad.
     */
    fun skip() = try {
        // Like the other events, this does nothing once finishSession has cleared the controller.
        videoController?.skipped()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    override fun finishSession() = try {
        // no video events are sent after this point
        videoController = null
        // The parent method catches and logs its own failures, so this catch only sees errors
        // raised in this override.
        super.finishSession()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    companion object {
        /**
         * Returns null when OMSDK is inactive or when construction throws, which includes failure
         * to create the video events.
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
