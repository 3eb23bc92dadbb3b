// Stand-in for the Button SDK's com.usebutton.sdk.purchasepath.PurchasePath: a fetched purchase path that
// opens the merchant's app or site when started.
package com.usebutton.sdk.purchasepath;

import android.content.Context;

public abstract class PurchasePath {

    /** Opens the purchase path; the listener gets null on success, else the error. */
    public abstract void start(Context context, Listener listener);

    public interface Listener {
        void onStartResult(Throwable throwable);
    }
}
