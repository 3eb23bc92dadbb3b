package flipboard.model;

import java.util.List;

import flipboard.service.AdManager2;

/**
 * An ad as the ad server (Flint) returns it. A native ad carries the feed item it shows; a
 * full-page ad carries image assets of several sizes. The placement bookkeeping (page, time,
 * loading time, impression flags) is set by the client.
 */
public class Ad {
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_STANDARD = "standard";
    public static final String TYPE_NO_AD = "no-ad";
    public static final String SUB_TYPE_DFP_REDIRECT = "dfp_redirect";
    public static final String SUB_TYPE_FACEBOOK = "facebook";

    public int ad_id;
    public String ad_type;
    public String sub_type;
    public FeedItem item;
    public List<Asset> assets;
    public String impression_value;
    public List<String> impression_tracking_urls;
    public String click_value;
    public List<String> click_tracking_urls;
    public boolean deeplink_clicks;
    public int min_items_before_shown;
    public int min_pages_before_shown;
    /** Seconds since the epoch after which the ad may no longer be shown; 0 when it never expires. */
    public long expiration_time;
    public String flcpm;
    public String brandsafety;
    public String placement_id;
    public AdMetricValues metricValues;
    public List<VendorVerification> vendor_verification_scripts;
    public boolean opensdk_preembedded;

    // Set on the client.
    public transient int position;
    /**
     * Being transient, these are skipped by Gson both ways: they are never read from the ad
     * server's JSON and never written.
     */
    public transient boolean impressionLogged;
    public transient String impressionReason;
    public transient AdManager2.AdHolder dfp_companion_ad;
    private transient int page;
    private transient long time;
    private transient long loadingTime;

    /**
     * One image of a full-page ad.
     */
    public static class Asset {
        public String url;
        public int width;
        public int height;
        public String click_value;
        public List<String> click_tracking_urls;
    }

    public String getImpressionValue() {
        return impression_value;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /** When the ad was received, in milliseconds. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLoadingTime() {
        return loadingTime;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public boolean isNoAd() {
        return TYPE_NO_AD.equals(ad_type);
    }

    public boolean isNative() {
        return TYPE_NATIVE.equals(ad_type);
    }

    public boolean isExpired(long nowMillis) {
        // expiration_time is in seconds, nowMillis in milliseconds. With expiration 100, the ad
        // expires at 100000 ms. Zero or negative never expires.
        return expiration_time > 0 && nowMillis >= expiration_time * 1000;
    }

    /** A native ad needs its item, any other ad at least one asset. */
    public boolean isValid() {
        if (isNative()) {
            return item != null;
        }
        // A non-native ad also counts as valid with an item and no assets.
        return item != null || (assets != null && !assets.isEmpty());
    }

    public boolean isVast() {
        return item != null && item.isVast();
    }

    public boolean isFacebookAd() {
        return SUB_TYPE_FACEBOOK.equals(sub_type);
    }

    /** Ads whose content comes from another network's SDK rather than from the ad server. */
    public boolean isThirdPartyNetworkAd() {
        return isFacebookAd() || SUB_TYPE_DFP_REDIRECT.equals(sub_type);
    }

    /** A standard ad shown as its own page from its image assets. */
    public boolean isFullPage() {
        // Only a standard ad without an item qualifies, even if another type carries assets.
        return TYPE_STANDARD.equals(ad_type) && item == null && assets != null && !assets.isEmpty();
    }

    public boolean isDfpVideoAd() {
        return item != null && item.getDfpNativeCustomTemplateAd() != null && item.isVideoAd();
    }

    /** An ad network video that keeps playing over the list while it scrolls. */
    public boolean isDfpPersistentVideo() {
        // The sub type alone is not enough; the item's unified native ad must be present.
        return "dfp_persistent_video".equals(sub_type) && item != null && item.dfpUnifiedNativeAd != null;
    }

    public boolean is300x250Mraid() {
        return item != null && item.isMraidOfSize(300, 250);
    }

    public boolean is300x600Mraid() {
        return item != null && item.isMraidOfSize(300, 600);
    }

    /**
     * The asset to show in a width x height area: the largest one that fits. When none fits, the
     * smallest asset is taken unless fitOnly is set, in which case there is none.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean fitOnly) {
        // Null assets give null even when fitOnly is false.
        if (assets == null) {
            return null;
        }
        Asset best = null;
        Asset smallest = null;
        for (Asset asset : assets) {
            // Computed as long so large widths times heights do not overflow int.
            long area = (long) asset.width * asset.height;
            // Strict comparisons keep the first of equal-area assets. In a 400x400 area with
            // 300x250, 300x600 and 200x200, best is 300x250 (75000 > 40000) and smallest is
            // 200x200.
            if (asset.width <= width && asset.height <= height
                    && (best == null || area > (long) best.width * best.height)) {
                best = asset;
            }
            if (smallest == null || area < (long) smallest.width * smallest.height) {
                smallest = asset;
            }
        }
        // An empty asset list also ends here with both null, so null is returned.
        if (best == null && !fitOnly) {
            return smallest;
        }
        return best;
    }
}
