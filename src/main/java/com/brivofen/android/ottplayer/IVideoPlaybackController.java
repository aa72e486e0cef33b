package com.brivofen.android.ottplayer;

/**
 * Zaps the live channel one step. MainActivity implements it; the PIN view calls it on up and down.
 */
public interface IVideoPlaybackController {

    void nextChannel();

    void previousChanel();
}
