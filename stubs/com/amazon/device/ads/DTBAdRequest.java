// Stand-in for the Amazon Publisher Services (TAM) SDK's com.amazon.device.ads.DTBAdRequest, which no
// public Maven registry serves: a header bid request. This build reaches no bidder, so every request
// fails with "no bid" and the callback's onFailure is called.
package com.amazon.device.ads;

import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {

    private List<DTBAdSize> sizes = Arrays.asList();

    public DTBAdRequest() {
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    /** Requests a bid for the sizes set; no bidder answers here, so the request fails. */
    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError("No bid for " + sizes));
    }
}
