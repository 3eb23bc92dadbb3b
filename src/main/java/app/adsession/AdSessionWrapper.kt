package app.adsession

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

/**
 * A wrapper for [AdSession] such that any errors that occur when
 * sending OMSDK events are caught and logged automatically.
 */
sealed class AdSessionWrapper {
    abstract val adSession: AdSession

    /**
     * Created on first event, after adSession is available from the subclass.
     */
    private val adEvents: AdEvents by lazy {
        AdEvents.createAdEvents(adSession)
    }

    /**
     * Every call returns null on failure after logging instead of throwing.
     */
    open fun finishSession() = try {
        adSession.finish()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun impressionOccurred() = try {
        adEvents.impressionOccurred()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun startSession() = try {
        adSession.start()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }
}
