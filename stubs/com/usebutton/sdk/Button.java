// Stand-in for the Button SDK's com.usebutton.sdk.Button, which no Maven registry used by this build
// serves: affiliate purchase paths for links. This build reaches no Button service: configure() succeeds
// locally, and no link ever has a purchase path, so callers take their fallback.
package com.usebutton.sdk;

import android.content.Context;

import com.usebutton.sdk.purchasepath.PurchasePathInterface;

public final class Button {

    private static String applicationId;
    private static final PurchasePathInterface PURCHASE_PATH = new PurchasePathInterface();

    private Button() {
    }

    /** Sets the app id used by later requests and reports that configuration completed. */
    public static void configure(Context context, String applicationId, OnConfigureListener listener) {
        // Unlike the real SDK, this stub never uses the context.
        Button.applicationId = applicationId;
        if (listener != null) {
            listener.onComplete(null);
        }
    }

    /** The purchase path part of the SDK. */
    public static PurchasePathInterface purchasePath() {
        return PURCHASE_PATH;
    }

    public interface OnConfigureListener {
        /** Called once configuration ended; the throwable is null on success. */
        void onComplete(Throwable throwable);
    }
}
