/*
 * Request body for saving settings, with the same JSON keys as SavedSettings except server_time
 * and channelItemList. The constructor sets all six fields at once. The password, language,
 * preference map and device list can be changed later, while the unlock period and the clock flag
 * stay as constructed.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.List;
import java.util.Map;

public class Settings {
    @SerializedName("password")
    private String password;

    @SerializedName("languageCode")
    private String languageCode;

    @SerializedName("unlock_channel_period")
    @Expose
    private Long unlockChannelPeriod;

    /**
     * No getter exists, so this value leaves the object only through serialization.
     */
    @SerializedName("is_clock_always_on")
    @Expose
    private boolean isClockAlwaysOn;

    @SerializedName("channelPreffs")
    @Expose
    private Map<String, ChannelSettings> savedChannelPreffs;

    @SerializedName("DeviceSettingsItemList")
    @Expose
    private List<DeviceSettingsChannelItem> savedDeviceSettingsItemList;

    /**
     * Stores the map and list references as passed, so changes the caller makes to them before
     * serialization show up in the sent JSON.
     */
    public Settings(String password, String languageCode, Map<String, ChannelSettings> savedChannelPreffs, List<DeviceSettingsChannelItem> savedDeviceSettingsItemList, Long unlockChannelPeriod, boolean isClockAlwaysOn) {
        this.password = password;
        this.languageCode = languageCode;
        this.savedChannelPreffs = savedChannelPreffs;
        this.savedDeviceSettingsItemList = savedDeviceSettingsItemList;
        this.unlockChannelPeriod = unlockChannelPeriod;
        this.isClockAlwaysOn = isClockAlwaysOn;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public void setSavedChannelPreffs(Map<String, ChannelSettings> savedChannelPreffs) {
        this.savedChannelPreffs = savedChannelPreffs;
    }

    public String getPassword() {
        return password;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public Map<String, ChannelSettings> getSavedChannelPreffs() {
        return savedChannelPreffs;
    }

    public List<DeviceSettingsChannelItem> getSavedDeviceSettingsItemList() { return savedDeviceSettingsItemList; }

    public void setSavedDeviceSettingsItemList(List<DeviceSettingsChannelItem> savedDeviceSettingsItemList) { this.savedDeviceSettingsItemList = savedDeviceSettingsItemList; }

    public Long getUnlockChannelPeriod() { return unlockChannelPeriod; }
}
