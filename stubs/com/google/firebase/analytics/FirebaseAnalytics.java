// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics),
// which no Maven registry serves. Nothing is sent anywhere: each event is written to the device log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Records the event locally (device log); no analytics server is reached. */
    public void logEvent(String name, Bundle params) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "event " + name + " " + params);
        }
    }
}
