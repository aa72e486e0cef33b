/*
 * Declares video resolution choices in the order AUTO, LOW, MEDIUM, HIGH, which gives them
 * ordinals 0 to 3.
 */
package com.brivofen.android.ottplayer.model.settings;

public enum EVideoResolution {

    AUTO,
    LOW,
    MEDIUM,
    HIGH
}
