// Stand-in for the Facebook Audience Network SDK's com.facebook.ads.AdError: why an ad failed to load.
package com.facebook.ads;

public class AdError {

    /** The error code of a request that got no ad. */
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
