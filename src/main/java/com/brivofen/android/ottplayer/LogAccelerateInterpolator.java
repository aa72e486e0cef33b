package com.brivofen.android.ottplayer;

/**
 * Logarithmic accelerating interpolator, as leanback's playback controls use for fading out.
 */
public class LogAccelerateInterpolator extends androidx.leanback.animation.LogAccelerateInterpolator {

    public LogAccelerateInterpolator(int base, int drift) {
        super(base, drift);
    }
}
