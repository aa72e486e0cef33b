/*
 * Lists the settings entry types, one constant per option from CHANNELS to EXIT_APP.
 */
package com.brivofen.android.ottplayer.model.settings;

public enum ESettingType {
    CHANNELS,
    CHANGE_PASSWORD,
    VIDEO,
    LANGUAGE,
    INBOX,
    PROFILE,
    LOGOUT,
    EXIT_APP
}
