// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdListener (play-services-ads),
// which no Maven registry serves: the callbacks of an ad request. Each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad was clicked. */
    public void onAdClicked() {
        // no default action
    }

    /** The ad was loaded. */
    public void onAdLoaded() {
        // no default action
    }

    /** The ad's overlay was closed. */
    public void onAdClosed() {
        // no default action
    }

    /** The request failed; see PublisherAdRequest.ERROR_CODE_*. */
    public void onAdFailedToLoad(int errorCode) {
        // no default action
    }
}
