package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Reply of epgs/categories: the programme categories under "data", keyed by category id.
 */
public class CategoryResponse {
    @SerializedName("data")
    private Map<String, Category> data;

    public Map<String, Category> getData() {
        return data;
    }
}
