// Stand-in for Firebase Performance Monitoring's com.google.firebase.perf.metrics.Trace (firebase-perf):
// a named timer. Its duration goes to the device log only.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {

    private static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    /** Describes this run of the trace; the attributes are logged with its duration. */
    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /** Stops a started trace and logs how long it ran; a trace that was not started is ignored. */
    public void stop() {
        if (startTime < 0) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - startTime;
        startTime = -1;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "trace " + name + " took " + duration + " ms " + attributes);
        }
    }
}
