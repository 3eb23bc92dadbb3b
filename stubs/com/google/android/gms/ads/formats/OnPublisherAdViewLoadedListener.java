// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener
// (play-services-ads): called when the banner format of an AdLoader request loads.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public interface OnPublisherAdViewLoadedListener {
    void onPublisherAdViewLoaded(PublisherAdView publisherAdView);
}
