package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A list of programmes under "data", as every EPG endpoint returns it. Null when the key is absent.
 */
public class EPGResponseNew {
    @SerializedName("data")
    private List<EPG> epgs;

    public List<EPG> getEpgs() {
        return epgs;
    }
}
