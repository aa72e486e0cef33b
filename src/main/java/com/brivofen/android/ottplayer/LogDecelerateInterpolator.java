package com.brivofen.android.ottplayer;

/**
 * Logarithmic decelerating interpolator, as leanback's playback controls use for fading in.
 */
public class LogDecelerateInterpolator extends androidx.leanback.animation.LogDecelerateInterpolator {

    public LogDecelerateInterpolator(int base, int drift) {
        super(base, drift);
    }
}
