// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.formats.NativeAd (play-services-ads):
// the base of native ad formats, holding the Image type of their image assets.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public abstract class NativeAd {

    /** An image asset of a native ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
