package com.brivofen.android.ottplayer.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's Settings.Secure.ANDROID_ID.
 */
public class AndroidID {

    /**
     * Never null: a device without an ID gives "".
     */
    public static String getAndroidID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return androidId != null ? androidId : "";
    }
}
