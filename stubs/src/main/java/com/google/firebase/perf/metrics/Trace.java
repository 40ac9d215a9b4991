// Stand-in for Firebase Performance Monitoring: a named span of work with counters. It keeps its
// counters and duration and logs them on stop instead of uploading them.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private static final String TAG = "Trace";

    private final String mName;
    private final Map<String, Long> mMetrics = new HashMap<>();
    private long mStartMs = -1;
    private long mDurationMs = -1;

    public Trace(String name) {
        mName = name;
    }

    public synchronized void start() {
        if (mStartMs < 0) {
            mStartMs = SystemClock.elapsedRealtime();
        }
    }

    /** A trace that was never started, or is already stopped, records nothing. */
    public synchronized void stop() {
        if (mStartMs < 0 || mDurationMs >= 0) {
            return;
        }
        mDurationMs = SystemClock.elapsedRealtime() - mStartMs;
        Log.d(TAG, mName + ": " + mDurationMs + " ms " + mMetrics);
    }

    public synchronized void incrementMetric(String metricName, long incrementBy) {
        Long value = mMetrics.get(metricName);
        mMetrics.put(metricName, (value == null ? 0L : value) + incrementBy);
    }

    public synchronized long getLongMetric(String metricName) {
        Long value = mMetrics.get(metricName);
        return value == null ? 0L : value;
    }
}
