/*
 * Carries one channel's chosen audio, subtitle and resolution values, plus flags telling whether
 * the user changed each one, in the form sent as JSON. The static factory builds it from a
 * ChannelItem and can replace the resolution with "auto".
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.model.ChannelItem;

public class DeviceSettingsChannel {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("audio")
    private String audio;

    @SerializedName("subtitles")
    private String subtitles;

    @SerializedName("resolution")
    private String resolution;

    @SerializedName("audioIsChangedByUser")
    private boolean audioIsChangedByUser;

    /**
     * The JSON key is areSubtitlesChangedByUser, while the field and its accessors use
     * subtitlesAreChangedByUser.
     */
    @SerializedName("areSubtitlesChangedByUser")
    private boolean subtitlesAreChangedByUser;

    @SerializedName("resolutionIsChangedByUser")
    private boolean resolutionIsChangedByUser;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getAudio() { return audio; }

    public void setAudio(String audio) { this.audio = audio; }

    public String getSubtitles() { return subtitles; }

    public void setSubtitles(String subtitles) { this.subtitles = subtitles; }

    public String getResolution() {return resolution;}

    public void setResolution(String resolution) {this.resolution = resolution;}

    public boolean getAudioIsChangedByUser() { return audioIsChangedByUser; }

    public void setAudioIsChangedByUser(boolean audioIsChangedByUser) { this.audioIsChangedByUser = audioIsChangedByUser; }

    public boolean getSubtitlesAreChangedByUser() { return subtitlesAreChangedByUser; }

    public void setSubtitlesAreChangedByUser(boolean subtitlesAreChangedByUser) { this.subtitlesAreChangedByUser = subtitlesAreChangedByUser; }

    public boolean getResolutionIsChangedByUser() { return resolutionIsChangedByUser; }

    public void setResolutionIsChangedByUser(boolean resolutionIsChangedByUser) { this.resolutionIsChangedByUser = resolutionIsChangedByUser; }

    /**
     * Returns null for a null channel; otherwise copies the id, the three choices and the three
     * flags. With forceResolutionToAuto true, the resolution becomes "auto" whatever the channel
     * holds, while its changed-by-user flag is still copied.
     */
    public static DeviceSettingsChannel getDeviceSettingsChannelFromChannel(ChannelItem channelItem, boolean forceResolutionToAuto) {
        if (channelItem == null) {
            return null;
        }

        DeviceSettingsChannel deviceSettingsChannelItem = new DeviceSettingsChannel();
        deviceSettingsChannelItem.setId(channelItem.getId());
        deviceSettingsChannelItem.setAudio(channelItem.getAudio());
        deviceSettingsChannelItem.setSubtitles(channelItem.getSubtitles());
        deviceSettingsChannelItem.setResolution(forceResolutionToAuto ? "auto" : channelItem.getResolution());
        deviceSettingsChannelItem.setAudioIsChangedByUser(channelItem.getAudioIsChangedByUser());
        // The resolution flag comes from the channel's video flag.
        deviceSettingsChannelItem.setResolutionIsChangedByUser(channelItem.getVideoIsChanedByUser());
        deviceSettingsChannelItem.setSubtitlesAreChangedByUser(channelItem.getAreSubtitlesChangedByUser());
        return deviceSettingsChannelItem;
    }
}
