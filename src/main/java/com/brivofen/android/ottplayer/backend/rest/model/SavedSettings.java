/*
 * Models the stored-settings reply: password and language code, server time, the
 * unlock_channel_period value, the clock flag, a per-channel preference map keyed by string, a
 * channel list and a device-settings list. The unlock period, language, password and the two lists
 * have setters. Server time, the map and the clock flag have none and are filled only from JSON.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.model.ChannelItem;
import com.brivofen.android.ottplayer.model.ChannelSettings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.List;
import java.util.Map;

public class SavedSettings {

    @SerializedName("password")
    private String password;

    @SerializedName("languageCode")
    private String languageCode;

    @SerializedName("server_time")
    @Expose
    private Long serverTime;

    @SerializedName("unlock_channel_period")
    @Expose
    private Long unlockChannelPeriod;

    /**
     * Primitive, so a reply without this key leaves false, while the boxed Long fields stay null
     * instead.
     */
    @SerializedName("is_clock_always_on")
    @Expose
    private boolean isClockAlwaysOn;

    @SerializedName("channelPreffs")
    @Expose
    private Map<String, ChannelSettings> savedChannelPreffs;

    @SerializedName("channelItemList")
    @Expose
    private List<ChannelItem> savedChannelItemList;

    @SerializedName("DeviceSettingsItemList")
    @Expose
    private List<DeviceSettingsChannelItem> savedDeviceSettingsItemList;

    public Long getServerTime() {return serverTime;}

    /**
     * No-argument constructor Gson can use; every field starts null or false.
     */
    public SavedSettings() { }

    /**
     * Fills only the password and the language code; the other fields stay null or false.
     */
    public SavedSettings(String password, String languageCode) {
        this.password = password;
        this.languageCode = languageCode;
    }

    public Long getUnlockChannelPeriod() {
        return unlockChannelPeriod;
    }

    public void setUnlockChannelPeriod(Long unlockChannelPeriod) {
        this.unlockChannelPeriod = unlockChannelPeriod;
    }

    public boolean getIsClockAlwaysOn() {
        return isClockAlwaysOn;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, ChannelSettings> getSavedChannelPreffs() {
        return savedChannelPreffs;
    }

    public List<ChannelItem> getSavedChannelItemList() {
        return savedChannelItemList;
    }

    public void setSavedChannelItemList(List<ChannelItem> savedChannelItemList) {
        this.savedChannelItemList = savedChannelItemList;
    }

    public List<DeviceSettingsChannelItem> getSavedDeviceSettingsItemList() {
        return savedDeviceSettingsItemList;
    }

    public void setSavedDeviceSettingsItemList(List<DeviceSettingsChannelItem> savedDeviceSettingsItemList) {
        this.savedDeviceSettingsItemList = savedDeviceSettingsItemList;
    }
}
