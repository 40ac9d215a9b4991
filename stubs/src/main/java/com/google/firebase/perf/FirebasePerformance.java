// Stand-in for Firebase Performance Monitoring: makes traces that measure locally and log their
// result instead of uploading it.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private static final FirebasePerformance sInstance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return sInstance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
