// Stand-in for the IAB Open Measurement SDK's VideoEvents (partner build); no served package.
package com.iab.omid.library.flipboard.adsession.video;

import com.iab.omid.library.flipboard.adsession.AdSession;

/**
 * Each event method here only checks its arguments and that the session is running; unlike the
 * real SDK, no event is passed to any verification script.
 */
public final class VideoEvents {
    private final AdSession adSession;

    private VideoEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static VideoEvents createVideoEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession is null");
        }
        if (!adSession.isNativeVideoEventsOwner()) {
            throw new IllegalStateException("Cannot create VideoEvents for JavaScript AdSession");
        }
        adSession.verifyNotFinished();
        if (!adSession.claimVideoEvents()) {
            throw new IllegalStateException("VideoEvents already exists for AdSession, or AdSession is started");
        }
        return new VideoEvents(adSession);
    }

    public void loaded(VastProperties vastProperties) {
        if (vastProperties == null) {
            throw new IllegalArgumentException("VastProperties is null");
        }
        adSession.verifyRunning();
    }

    public void start(float duration, float videoPlayerVolume) {
        if (duration <= 0) {
            throw new IllegalArgumentException("Invalid Video duration");
        }
        if (videoPlayerVolume < 0 || videoPlayerVolume > 1) {
            throw new IllegalArgumentException("Invalid Video volume");
        }
        adSession.verifyRunning();
    }

    public void firstQuartile() {
        adSession.verifyRunning();
    }

    public void midpoint() {
        adSession.verifyRunning();
    }

    public void thirdQuartile() {
        adSession.verifyRunning();
    }

    public void complete() {
        adSession.verifyRunning();
    }

    public void pause() {
        adSession.verifyRunning();
    }

    public void resume() {
        adSession.verifyRunning();
    }

    public void skipped() {
        adSession.verifyRunning();
    }

    public void playerStateChange(PlayerState playerState) {
        if (playerState == null) {
            throw new IllegalArgumentException("PlayerState is null");
        }
        adSession.verifyRunning();
    }
}
