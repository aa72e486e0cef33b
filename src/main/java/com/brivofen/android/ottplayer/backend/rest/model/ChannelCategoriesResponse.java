package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Reply of channels/categories: the categories under "data", keyed by their numeric id, which
 * Channel.category refers to.
 */
public class ChannelCategoriesResponse {
    @SerializedName("data")
    private Map<String, ChannelCategory> data;

    public Map<String, ChannelCategory> getData() {
        return data;
    }
}
