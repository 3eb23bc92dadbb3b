// Stand-in for the IAB Open Measurement SDK's Owner (partner build); no served package.
package com.iab.omid.library.flipboard.adsession;

public enum Owner {
    NATIVE,
    JAVASCRIPT,
    NONE
}
