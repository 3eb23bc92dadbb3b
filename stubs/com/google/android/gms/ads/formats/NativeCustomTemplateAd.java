// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.formats.NativeCustomTemplateAd
// (play-services-ads): a native ad of a custom template, whose assets are read by name.
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {

    /** The text asset of the given name, or null. */
    CharSequence getText(String assetName);

    /** The image asset of the given name, or null. */
    NativeAd.Image getImage(String assetName);

    void recordImpression();

    /** Reports a click on the asset of the given name. */
    void performClick(String assetName);

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }
}
