// Stand-in for Crashlytics (Fabric's com.crashlytics.sdk.android:crashlytics), which is not served
// here and whose service is not rebuilt. Handled exceptions are only written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "handled exception", throwable);
    }
}
