package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One programme category of epgs/categories. name is the value programmes carry as
 * major_category; id goes into the epgs/categories/{category} path.
 */
public class Category {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("position")
    private int position;

    @SerializedName("subcategories")
    private List<Subcategory> subcategories;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public List<Subcategory> getSubcategories() {
        return subcategories;
    }
}
