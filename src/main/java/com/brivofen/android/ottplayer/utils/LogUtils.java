package com.brivofen.android.ottplayer.utils;

import android.util.Log;

/**
 * Debug logging under one tag.
 */
public class LogUtils {
    private static final String TAG = "OttPlayer";

    public static void LOGD(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
