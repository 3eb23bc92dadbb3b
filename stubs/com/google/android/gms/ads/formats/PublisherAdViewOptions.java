// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.formats.PublisherAdViewOptions
// (play-services-ads): options of the banner format in an AdLoader request; the app sets none.
package com.google.android.gms.ads.formats;

public final class PublisherAdViewOptions {

    private PublisherAdViewOptions() {
    }

    public static final class Builder {
        public PublisherAdViewOptions build() {
            return new PublisherAdViewOptions();
        }
    }
}
