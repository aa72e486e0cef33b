package com.brivofen.android.ottplayer.helper;

import android.util.Pair;

/**
 * Splits version names of the form "X.Y".
 */
public class VersionHelper {

    /**
     * The major and minor numbers of "X.Y"; a missing minor part counts as 0 and parts after the
     * second are ignored.
     */
    public static Pair<Integer, Integer> components(String version) {
        String[] parts = version.split("\\.");
        int major = Integer.parseInt(parts[0].trim());
        int minor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
        return new Pair<>(major, minor);
    }
}
