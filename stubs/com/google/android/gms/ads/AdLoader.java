// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdLoader (play-services-ads),
// which no Maven registry serves: one request for native, custom template and banner formats. This
// build has no ad network, so a request never fills: the listener gets onAdFailedToLoad(no fill) on the
// main thread, as the SDK reports an unfilled request.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener;
import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Of everything the builder holds, it keeps only the ad unit id and the ad listener. The context,
 * options, format listeners, template maps and banner sizes stop at the builder.
 */
public final class AdLoader {

    private final String adUnitId;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.adListener = builder.adListener;
    }

    /** Sends the request; no ad is served here, so the listener is told the request was not filled. */
    public void loadAd(PublisherAdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions;
        private PublisherAdViewOptions publisherAdViewOptions;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedNativeAdListener;
        private OnPublisherAdViewLoadedListener publisherAdViewListener;
        private List<AdSize> publisherAdViewSizes;
        private final Map<String, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener> templateListeners = new LinkedHashMap<>();
        private final Map<String, NativeCustomTemplateAd.OnCustomClickListener> templateClickListeners = new LinkedHashMap<>();

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        public Builder withPublisherAdViewOptions(PublisherAdViewOptions options) {
            this.publisherAdViewOptions = options;
            return this;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.unifiedNativeAdListener = listener;
            return this;
        }

        public Builder forCustomTemplateAd(String templateId,
                                           NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener listener,
                                           NativeCustomTemplateAd.OnCustomClickListener clickListener) {
            templateListeners.put(templateId, listener);
            if (clickListener != null) {
                templateClickListeners.put(templateId, clickListener);
            }
            return this;
        }

        public Builder forPublisherAdView(OnPublisherAdViewLoadedListener listener, AdSize... adSizes) {
            this.publisherAdViewListener = listener;
            this.publisherAdViewSizes = Arrays.asList(adSizes);
            return this;
        }

        /**
         * No format listener set on this builder is passed on, so none is ever called. The SDK
         * calls the matching one when an ad of that format loads.
         */
        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
