// Stand-in for the Button SDK's com.usebutton.sdk.purchasepath.PurchasePathRequest: the URL whose purchase
// path is fetched, with the publisher reference to credit.
package com.usebutton.sdk.purchasepath;

public class PurchasePathRequest {

    private final String url;
    private String pubRef;

    public PurchasePathRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getPubRef() {
        return pubRef;
    }

    public void setPubRef(String pubRef) {
        this.pubRef = pubRef;
    }
}
