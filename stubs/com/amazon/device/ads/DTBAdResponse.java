// Stand-in for the Amazon Publisher Services (TAM) SDK's com.amazon.device.ads.DTBAdResponse: a bid,
// given to the ad server as custom targeting.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public abstract class DTBAdResponse {

    /** The bid as custom targeting key/values of a display ad request. */
    public abstract Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams();
}
