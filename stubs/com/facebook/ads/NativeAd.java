// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.NativeAd, which no Maven registry
// used by this build serves: a native ad whose assets the app renders itself. This build reaches no ad
// network, so loadAd never fills: the listener's onError gets a no-fill error on the main thread, and the
// asset getters of the unloaded ad return null.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAd implements Ad {

    private final String placementId;
    private AdListener adListener;

    /**
     * The context is ignored, unlike the SDK's.
     */
    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill for placement " + placementId));
                }
            });
        }
    }

    /** The id of the loaded ad; null as no ad is loaded. */
    public String getId() {
        return null;
    }

    /** The cover image of the loaded ad; null as no ad is loaded. */
    public Image getAdCoverImage() {
        return null;
    }

    public String getAdHeadline() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    /** An image asset of a native ad. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
