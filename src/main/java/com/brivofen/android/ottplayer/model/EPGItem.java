/*
 * Wraps a backend EPG entry and forwards its channel, timing, text and category fields. It adds
 * millisecond timestamps, and value equality over title, start and stop, so items can be compared
 * and used as hash keys.
 */
package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.EPG;

import java.util.Objects;

public class EPGItem {

    public EPG epg;

    public EPGItem(EPG epg) {
        this.epg = epg;
    }

    public String getId() {
        return epg.getChan_id();
    }

    public Long getStart() {
        return epg.getStart();
    }

    public Long getStop() {
        return epg.getStop();
    }

    /**
     * Multiplies the stored start by 1000, so 90 becomes 90000. A null start throws
     * NullPointerException when the Long is unboxed.
     */
    public Long getStartInMillis() {
        return getStart() * 1000;
    }

    public Long getStopInMillis() {
        return getStop() * 1000;
    }

    public String getSubTitle() {
        return epg.getSubtitle();
    }

    public String getTitle() {
        return epg.getTitle();
    }

    public String getEpgDisplayName() {
        return epg.getChan_name();
    }

    public String getMajorCategory() {
        return epg.getMajor_category();
    }

    public boolean isCurrent() {
        return epg.isCurrent();
    }

    /**
     * Items are equal when title, start and stop all match, a missing (null) one matching only
     * another missing one. Channel and other fields are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        EPGItem epgItem = (EPGItem) obj;
        boolean titleEquals = Objects.equals(getTitle(), epgItem.getTitle());
        boolean startEquals = Objects.equals(getStart(), epgItem.getStart());
        boolean stopEquals = Objects.equals(getStop(), epgItem.getStop());
        return titleEquals && startEquals && stopEquals;
    }

    /**
     * Hashes the same three fields that equals compares, so equal items share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getTitle(), getStart(), getStop());
    }
}
