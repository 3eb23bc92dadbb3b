// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.doubleclick.PublisherAdRequest
// (play-services-ads): the targeting of an ad request.
package com.google.android.gms.ads.doubleclick;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub keeps the custom targeting and the publisher-provided id but never reads them, unlike
 * the SDK, which sends them with the ad request.
 */
public final class PublisherAdRequest {

    /** The error code of a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<String, List<String>> customTargeting;
    private final String publisherProvidedId;

    private PublisherAdRequest(Builder builder) {
        this.customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
        this.publisherProvidedId = builder.publisherProvidedId;
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new LinkedHashMap<>();
        private String publisherProvidedId;

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, Collections.singletonList(value));
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, values);
            return this;
        }

        public Builder setPublisherProvidedId(String publisherProvidedId) {
            this.publisherProvidedId = publisherProvidedId;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
