package app.adsession

import com.iab.omid.library.flipboard.adsession.AdEvents

/**
 * A wrapper for [d.f.a.a.a.e.b_2] such that any errors that occur when
 * sending OMSDK events are caught and logged automatically.
 */
sealed class AdSessionWrapper {
    abstract val adSession: d.f.a.a.a.e.b_2

    /**
     * Created on first event, after adSession is available from the subclass.
     */
    private val adEvents: AdEvents by lazy {
        AdEvents.a(adSession)
    }

    /**
     * Every call returns null on failure after logging instead of throwing.
     */
    open fun startSession() = try {
        adSession.a()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun fireAdEvent() = try {
        adEvents.a()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }

    fun finishSession() = try {
        adSession.b()
    } catch (e: Exception) {
        OmidManager.errorLogger.invoke(e, null)
        null
    }
}
