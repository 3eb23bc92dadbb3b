// Stand-in for the IAB Open Measurement SDK's AdSession (partner build); no served package.
package com.iab.omid.library.flipboard.adsession;

import android.view.View;

import com.iab.omid.library.flipboard.Omid;

import java.lang.ref.WeakReference;

/**
 * Only the session's state is kept here. registerAdView stores a weak reference, and start and
 * finish just flip flags, where the real SDK begins and ends measuring the view and notifies
 * verification scripts.
 */
public final class AdSession {
    private final AdSessionConfiguration configuration;
    private final AdSessionContext context;
    private WeakReference<View> adView = new WeakReference<>(null);
    private boolean started;
    private boolean finished;
    boolean hasAdEvents;
    boolean hasVideoEvents;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null) {
            throw new IllegalArgumentException("AdSessionConfiguration is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("AdSessionContext is null");
        }
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        if (finished) {
            return;
        }
        adView = new WeakReference<>(view);
    }

    public void start() {
        if (started || finished) {
            return;
        }
        started = true;
    }

    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        adView.clear();
    }

    AdSessionConfiguration configuration() {
        return configuration;
    }

    boolean isStarted() {
        return started;
    }

    boolean isFinished() {
        return finished;
    }

    /** Events are carried only while the session runs: started and not finished. */
    public void verifyRunning() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
        if (!started) {
            throw new IllegalStateException("AdSession is not started");
        }
    }

    /** Event objects are made once per session, before it finishes. */
    public void verifyNotFinished() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    public boolean isNativeVideoEventsOwner() {
        return configuration.isNativeVideoEventsOwner();
    }

    public boolean claimVideoEvents() {
        if (hasVideoEvents || started) {
            return false;
        }
        hasVideoEvents = true;
        return true;
    }
}
