package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * One channel category of channels/categories. Its id is the key it is listed under.
 */
public class ChannelCategory {
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
