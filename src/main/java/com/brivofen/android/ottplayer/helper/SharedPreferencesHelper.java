/*
 * Returns the app's private "AppPrefs" preferences, looked up through BaseApplication's
 * application context so the caller needs no Context.
 */
package com.brivofen.android.ottplayer.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivofen.android.ottplayer.base.BaseApplication;

public class SharedPreferencesHelper {
    public static final String PREFS_NAME = "AppPrefs";

    public static SharedPreferences getAppPrefs() {
        return BaseApplication.getAppContext().
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
