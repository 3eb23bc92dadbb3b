// Stand-in for the IAB Open Measurement SDK's AdEvents (partner build); no served package.
package com.iab.omid.library.flipboard.adsession;

/**
 * Here impressionOccurred only sets a flag; unlike the real SDK, no event reaches any measurement
 * script.
 */
public final class AdEvents {
    private final AdSession adSession;
    private boolean impressionSent;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        adSession.verifyNotFinished();
        if (!adSession.configuration().isNativeImpressionOwner()) {
            throw new IllegalStateException("Impression event is not owned by this AdSession");
        }
        if (adSession.hasAdEvents) {
            throw new IllegalStateException("AdEvents already exists for AdSession");
        }
        adSession.hasAdEvents = true;
        return new AdEvents(adSession);
    }

    public void impressionOccurred() {
        adSession.verifyRunning();
        if (impressionSent) {
            throw new IllegalStateException("Impression event can only be sent once");
        }
        impressionSent = true;
    }
}
