package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Reply of channels: the channels under "data", keyed by channel id.
 */
public class ChannelsResponse {
    @SerializedName("data")
    private Map<String, Channel> data;

    public Map<String, Channel> getData() {
        return data;
    }
}
