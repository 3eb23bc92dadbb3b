// Stand-in for the Button SDK's com.usebutton.sdk.purchasepath.PurchasePathListener: the result of a fetch,
// a purchase path or null, and the error if one occurred.
package com.usebutton.sdk.purchasepath;

public interface PurchasePathListener {
    void onComplete(PurchasePath purchasePath, Throwable throwable);
}
