package com.brivofen.android.ottplayer.base;

import android.app.Application;
import android.content.Context;

import com.brivofen.android.ottplayer.analytics.AnalyticsManager;

/**
 * The app's Application. It keeps the application context for code that has no Context at hand
 * and starts analytics before any screen tracks events.
 */
public class BaseApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AnalyticsManager.INSTANCE.init(this);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
