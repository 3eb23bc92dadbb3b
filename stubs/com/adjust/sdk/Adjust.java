// Stand-in for the Adjust SDK's com.adjust.sdk.Adjust (adjust-android is not used by this build):
// attribution tracking. Nothing is sent to an attribution server: each event is recorded in the device
// log only.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {

    private static final String TAG = "Adjust";

    private Adjust() {
    }

    /** Records the push token locally (the SDK uses it to detect uninstalls). */
    public static void setPushToken(String token, android.content.Context context) {
        // Logged only; the SDK would send it on.
        Log.i(TAG, "push token " + token);
    }

    /** Records the event locally. */
    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "event " + event.getEventToken());
    }
}
