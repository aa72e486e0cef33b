/*
 * Holds the user's settings in one shape, whether they arrive as SavedSettings or as Settings or
 * are built from a password and language alone. Each constructor copies the source's getter
 * results into fields. The getters return those same references unchanged.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.SavedSettings;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.model.settings.DeviceSettingsChannelItem;

import java.util.List;
import java.util.Map;

public class SettingsWrapper {
    private String password, languageCode;

    private Map<String, ChannelSettings> savedChannelPreffs;
    private List<DeviceSettingsChannelItem> savedDeviceSettingsItemList;

    /**
     * May be null: it holds whatever the source returned, and the two-string and no-argument
     * constructors leave it unset.
     */
    private Long unlockChannelPeriod;
    /**
     * Only the SavedSettings constructor sets this flag; every other constructor leaves it false.
     */
    private boolean isClockAlwaysOn;

    public SettingsWrapper(SavedSettings settings){
        password = settings.getPassword();
        languageCode = settings.getLanguageCode();
        savedChannelPreffs = settings.getSavedChannelPreffs();
        savedDeviceSettingsItemList = settings.getSavedDeviceSettingsItemList();
        unlockChannelPeriod = settings.getUnlockChannelPeriod();
        isClockAlwaysOn = settings.getIsClockAlwaysOn();
    }

    public SettingsWrapper(Settings settings){

        password = settings.getPassword();
        languageCode = settings.getLanguageCode();
        savedChannelPreffs = settings.getSavedChannelPreffs();
        savedDeviceSettingsItemList = settings.getSavedDeviceSettingsItemList();
        unlockChannelPeriod = settings.getUnlockChannelPeriod();
    }

    /**
     * Leaves the channel map, device list and unlock period null and the clock flag false.
     */
    public SettingsWrapper(String password, String languageCode) {
        this.password = password;
        this.languageCode = languageCode;
    }

    /**
     * Creates an empty wrapper with every reference field null and the clock flag false.
     */
    public SettingsWrapper(){

    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public boolean getIsClockAlwaysOn() {
        return isClockAlwaysOn;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public Map<String, ChannelSettings> getSavedChannelPreffs() {
        return savedChannelPreffs;
    }

    public List<DeviceSettingsChannelItem> getSavedDeviceSettingsItemList() {
        return savedDeviceSettingsItemList;
    }

    public void setSavedDeviceSettingsItemList(List<DeviceSettingsChannelItem> savedDeviceSettingsItemList) {
        this.savedDeviceSettingsItemList = savedDeviceSettingsItemList;
    }

    public Long getUnlockChannelPeriod() {
        return unlockChannelPeriod;
    }
}
