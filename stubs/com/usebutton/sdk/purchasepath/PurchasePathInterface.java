// Stand-in for the Button SDK's purchase path entry point (returned by com.usebutton.sdk.Button.purchasePath()).
// No Button service is reached here, so no URL has a purchase path: fetch answers with none and no error.
package com.usebutton.sdk.purchasepath;

public final class PurchasePathInterface {

    /** Looks up the purchase path of the request's URL; the listener gets null as there is none. */
    public void fetch(PurchasePathRequest request, PurchasePathListener listener) {
        // The listener runs before fetch returns, unlike the real SDK, which answers after a
        // network lookup.
        listener.onComplete(null, null);
    }
}
