package com.brivofen.android.ottplayer.leanback;

import android.content.Context;
import android.util.SparseBooleanArray;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.PlaybackRowPresenter;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.leanback.miniepg.CustomPlaybackRowPresenter;
import com.brivofen.android.ottplayer.model.ChannelItem;

/**
 * Transport glue between the player adapter and the mini EPG row. Its controls row carries the glue
 * itself as item, so CustomPlaybackRowPresenter reads the programme, channel and track state from
 * here when the row is bound. Play/pause actions and seeks of the row reach the player through the
 * leanback glue.
 */
public class VideoPlayerGlue extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {

    /**
     * Programme navigation and hover hints of the mini EPG.
     */
    public interface OnActionClickedListener {
        void onPrevious();

        void onNext();

        void onViewHovered(String viewVisibilityText);
    }

    /**
     * A click on the subtitle, audio or resolution button, with its C.TRACK_TYPE_* value.
     */
    public interface OnMultilanguageClickedListener {
        void onActionViewClicked(int trackType);
    }

    private final OnActionClickedListener mActionListener;
    private final OnMultilanguageClickedListener mMultilanguageListener;

    private EPG currentEpg;
    private EPG nextEpg;
    private EPG previousEpg;
    private ChannelItem currentChannel;
    private SparseBooleanArray trackConstantEnableArray;

    public VideoPlayerGlue(Context context, LeanbackPlayerAdapter playerAdapter,
                           OnActionClickedListener actionListener,
                           OnMultilanguageClickedListener multilanguageListener) {
        super(context, playerAdapter);
        mActionListener = actionListener;
        mMultilanguageListener = multilanguageListener;
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        return new CustomPlaybackRowPresenter();
    }

    /**
     * Rebinds the playback row, so the presenter shows the values set here.
     */
    public void notifyDataHasChanged() {
        if (getHost() != null) {
            getHost().notifyPlaybackRowChanged();
        }
    }

    public EPG getCurrentEpg() {
        return currentEpg;
    }

    public void setCurrentEpg(EPG currentEpg) {
        this.currentEpg = currentEpg;
    }

    public EPG getNextEpg() {
        return nextEpg;
    }

    public void setNextEpg(EPG nextEpg) {
        this.nextEpg = nextEpg;
    }

    public EPG getPreviousEpg() {
        return previousEpg;
    }

    public void setPreviousEpg(EPG previousEpg) {
        this.previousEpg = previousEpg;
    }

    public ChannelItem getCurrentChannel() {
        return currentChannel;
    }

    public void setCurrentChannel(ChannelItem currentChannel) {
        this.currentChannel = currentChannel;
    }

    public SparseBooleanArray getTrackConstantEnableArray() {
        return trackConstantEnableArray;
    }

    public void setTrackConstantEnableArray(SparseBooleanArray trackConstantEnableArray) {
        this.trackConstantEnableArray = trackConstantEnableArray;
    }

    public OnActionClickedListener getmActionListener() {
        return mActionListener;
    }

    public OnMultilanguageClickedListener getmMultilanguageListener() {
        return mMultilanguageListener;
    }
}
