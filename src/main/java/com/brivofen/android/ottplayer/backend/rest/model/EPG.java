/*
 * Models one programme-guide entry read from JSON: title, subtitle, channel, categories, start and
 * stop times, and a valid value, plus hasReminder and isGenerated flags that have setters. The
 * start and stop getters turn missing times into 0, and isCurrent compares them with
 * ServerTimeHelper's clock in seconds. Equality and hashing use only title, start and stop, so two
 * entries with the same title and times count as one in sets and list lookups.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;

import java.util.List;
import java.util.Objects;

public class EPG {

    /**
     * Boxed, so a missing JSON value stays null rather than 0; getStop maps that null to 0.
     */
    @SerializedName("stop")
    private Long stop;
    @SerializedName("major_category")
    private String major_category;
    @SerializedName("title")
    private String title;
    @SerializedName("start")
    private Long start;
    @SerializedName("chan_name")
    private String chan_name;
    @SerializedName("chan_id")
    private String chan_id;
    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("categories")
    private List<String> categories;
    @SerializedName("valid")
    private long valid;

    private boolean hasReminder;
    private boolean isGenerated;

    public EPG(Long stop, String major_category, String title, Long start, String chan_name, String chan_id,
               String subtitle, List<String> categories) {
        this.stop = stop;
        this.major_category = major_category;
        this.title = title;
        this.start = start;
        this.chan_name = chan_name;
        this.chan_id = chan_id;
        this.subtitle = subtitle;
        this.categories = categories;
    }

    /**
     * Returns the same flag as getHasReminder.
     */
    public boolean isHasReminder() {
        return hasReminder;
    }

    // Kotlin callers read and write this flag as the property hasReminder.
    public boolean getHasReminder() {
        return hasReminder;
    }

    public void setHasReminder(boolean hasReminder) {
        this.hasReminder = hasReminder;
    }

    /**
     * Never returns null: a missing stop reads as 0, so such an entry can never be current.
     */
    @NonNull
    public Long getStop() {
        if (stop == null) {
            return 0L;
        }

        return stop;
    }

    public void setStop(Long stop) {
        this.stop = stop;
    }

    @Nullable
    public String getMajor_category() {
        return major_category;
    }

    public void setMajor_category(String major_category) {
        this.major_category = major_category;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @NonNull
    public Long getStart() {
        if (start == null) {
            return 0L;
        }

        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    @Nullable
    public String getChan_name() {
        return chan_name;
    }

    public void setChan_name(String chan_name) {
        this.chan_name = chan_name;
    }

    @Nullable
    public String getChan_id() {
        return chan_id;
    }

    public void setChan_id(String chan_id) {
        this.chan_id = chan_id;
    }

    @Nullable
    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Nullable
    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    @Nullable
    public long getValid() {
        return valid;
    }

    public void setValid(long valid) {
        this.valid = valid;
    }

    /**
     * True only strictly inside the interval. For start 100 and stop 200, a time of 150 gives
     * true, and a time of 100 or 200 gives false. A missing stop reads as 0, so the result is
     * false.
     */
    public boolean isCurrent() {
        Long start = getStart();
        Long stop = getStop();
        long now = ServerTimeHelper.getCurrentTimeInSecconds();
        return now > start && now < stop;
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    public void setGenerated(boolean generated) {
        isGenerated = generated;
    }

    /**
     * Equality uses only title, start and stop, any of which may be missing (null). Channel,
     * categories and flags are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        // Compares the raw fields, not the getters. An entry with a null start therefore differs
        // from one whose start is 0, even though getStart returns 0 for both.
        EPG another = (EPG) obj;
        boolean titleEquals = Objects.equals(title, another.title);
        boolean startEquals = Objects.equals(start, another.start);
        boolean stopEquals = Objects.equals(stop, another.stop);

        return titleEquals && startEquals && stopEquals;
    }

    /**
     * Hashes the same three fields as equals, so equal entries get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(title, start, stop);
    }
}
