package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an error reply: a numeric subcode and a readable description.
 */
public class ErrorBody {
    @SerializedName("subcode")
    private int subcode;

    @SerializedName("description")
    private String description;

    public int getSubcode() {
        return subcode;
    }

    public String getDescription() {
        return description;
    }
}
