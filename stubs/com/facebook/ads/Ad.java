// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.Ad, which no Maven registry used by
// this build serves: any ad of the network.
package com.facebook.ads;

public interface Ad {
    /** Starts loading the ad; the AdListener hears the result. */
    void loadAd();
}
