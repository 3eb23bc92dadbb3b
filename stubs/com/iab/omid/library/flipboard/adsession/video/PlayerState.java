// Stand-in for the IAB Open Measurement SDK's video PlayerState (partner build); no served package.
package com.iab.omid.library.flipboard.adsession.video;

public enum PlayerState {
    MINIMIZED,
    COLLAPSED,
    NORMAL,
    EXPANDED,
    FULLSCREEN
}
