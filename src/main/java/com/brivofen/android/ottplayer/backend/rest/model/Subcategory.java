/*
 * Holds one subcategory from JSON: a numeric id, its minor_category name and a position. A
 * no-argument constructor and setters let Gson or callers fill it.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Subcategory {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("minor_category")
    @Expose
    private String minorCategory;
    /**
     * Primitive, so a missing position or id reads as 0.
     */
    @SerializedName("position")
    @Expose
    private int position;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Subcategory() {
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public String getMinorCategory() {
        return minorCategory;
    }

    public void setMinorCategory(String minorCategory) {
        this.minorCategory = minorCategory;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

}
