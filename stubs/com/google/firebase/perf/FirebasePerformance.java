// Stand-in for Firebase Performance Monitoring's com.google.firebase.perf.FirebasePerformance
// (firebase-perf), which no Maven registry serves. Traces are timed locally and reported to no server.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    private FirebasePerformance() {
    }

    /** Creates a trace with the given name and starts it. */
    public static Trace startTrace(String traceName) {
        Trace trace = new Trace(traceName);
        trace.start();
        return trace;
    }
}
