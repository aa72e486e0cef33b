/*
 * Maps one stream variant's attributes from upper-case JSON keys (BANDWIDTH, NAME, RESOLUTION,
 * CODECS, AUTOSELECT, DEFAULT); every value arrives as a string.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

public class Profile {

    @SerializedName("BANDWIDTH")
    private String bandwith;
    @SerializedName("NAME")
    private String name;
    @SerializedName("RESOLUTION")
    private String resolution;
    @SerializedName("CODECS")
    private String codecs;
    @SerializedName("AUTOSELECT")
    private String autoselect;
    @SerializedName("DEFAULT")
    private String isDefault;

    public String getName() {
        return name;
    }

    public String getBandwith() {
        return bandwith;
    }

    public String getCodecs() {
        return codecs;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * True only for "yes" in any letter case; null, "no" or any other text gives false.
     * getIsDefault applies the same rule.
     */
    public boolean getAutoselect() {
        return autoselect != null && autoselect.equalsIgnoreCase("yes");
    }

    public boolean getIsDefault() {
        return isDefault != null && isDefault.equalsIgnoreCase("yes");
    }
}
