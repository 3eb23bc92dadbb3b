// Stand-in for the IAB Open Measurement SDK's video Position (partner build); no served package.
package com.iab.omid.library.flipboard.adsession.video;

public enum Position {
    PREROLL,
    MIDROLL,
    POSTROLL,
    STANDALONE
}
