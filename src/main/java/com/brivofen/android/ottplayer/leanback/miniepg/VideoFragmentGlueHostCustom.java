package com.brivofen.android.ottplayer.leanback.miniepg;

import android.view.SurfaceHolder;

import androidx.leanback.app.PlaybackSupportFragmentGlueHost;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.brivofen.android.ottplayer.leanback.PlaybackFragment;

/**
 * Glue host for PlaybackFragment, which draws video into its own SurfaceView. Like leanback's
 * VideoSupportFragmentGlueHost, it hands the player adapter's surface callback to the fragment.
 */
public class VideoFragmentGlueHostCustom extends PlaybackSupportFragmentGlueHost
        implements SurfaceHolderGlueHost {

    private final PlaybackFragment playbackFragment;

    public VideoFragmentGlueHostCustom(PlaybackFragment fragment) {
        super(fragment);
        this.playbackFragment = fragment;
    }

    @Override
    public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
        playbackFragment.setSurfaceHolderCallback(callback);
    }
}
