// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.VideoController
// (play-services-ads): the video part of a loaded native ad.
package com.google.android.gms.ads;

public abstract class VideoController {

    /** True when the ad has video content. */
    public abstract boolean hasVideoContent();
}
