// Stand-in for Firebase Performance Monitoring's Trace (com.google.firebase:firebase-perf), which
// is not served here. start/stop measure the elapsed time and write it to the log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /** A trace that was never started logs nothing. */
    public void stop() {
        if (startTime >= 0) {
            Log.d(TAG, "trace '" + name + "': " + (SystemClock.elapsedRealtime() - startTime) + " ms");
            startTime = -1;
        }
    }
}
