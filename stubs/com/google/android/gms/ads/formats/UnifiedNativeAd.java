// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.formats.UnifiedNativeAd
// (play-services-ads): a native ad with the standard assets.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    public abstract List<NativeAd.Image> getImages();

    public abstract VideoController getVideoController();

    /** The class name of the mediation adapter that served the ad. */
    public abstract String getMediationAdapterClassName();

    /** Frees what the ad holds once it is no longer shown. */
    public abstract void destroy();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
