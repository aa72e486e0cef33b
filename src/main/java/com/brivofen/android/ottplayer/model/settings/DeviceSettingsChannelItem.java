/*
 * Pairs a channel's backend description with its per-channel settings in one mutable holder. Lists
 * such as the one kept by SettingsWrapper can then carry both together, and either part can be
 * replaced through its setter.
 */
package com.brivofen.android.ottplayer.model.settings;

import com.brivofen.android.ottplayer.backend.rest.model.DeviceSettingsChannel;
import com.brivofen.android.ottplayer.model.ChannelSettings;

public class DeviceSettingsChannelItem {

    private DeviceSettingsChannel channelInfo;
    private ChannelSettings channelSettings;

    /**
     * Stores both references as given; neither is checked for null.
     */
    public DeviceSettingsChannelItem(DeviceSettingsChannel channelInfo, ChannelSettings channelSettings) {
        this.channelInfo = channelInfo;
        this.channelSettings = channelSettings;
    }

    public DeviceSettingsChannel getChannelInfo() {
        return channelInfo;
    }

    public void setChannelInfo(DeviceSettingsChannel channelInfo) {
        this.channelInfo = channelInfo;
    }

    public ChannelSettings getChannelSettings() {
        return channelSettings;
    }

    public void setChannelSettings(ChannelSettings channelSettings) {
        this.channelSettings = channelSettings;
    }
}
