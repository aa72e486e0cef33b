/*
 * Models a version record with a download URL, a version string and an integer code, as returned
 * for latest.json. compareTo orders records by the two numbers VersionHelper.components extracts
 * from the version string, then by code.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import android.util.Pair;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brivofen.android.ottplayer.helper.VersionHelper;

public class VersionInfo implements Comparable<VersionInfo> {
    @Expose
    @SerializedName("downloadUrl")
    private String downloadUrl;
    @Expose
    @SerializedName("version")
    private String version;
    @Expose @SerializedName("code")
    private int code;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Compares two version numbers
     * @return <0 - the this version is older than the passed one. 0 equal. >0 - the current version is newer.
     */
    @Override
    public int compareTo(VersionInfo versionInfo) {
        // The first component decides unless the two are equal, then the second, then code. For
        // example, components (2, 3) against (2, 10) give -1 because 3 < 10, whatever the codes.
        Pair<Integer, Integer> ourComponents = VersionHelper.components(version);
        Pair<Integer, Integer> otherComponents = VersionHelper.components(versionInfo.getVersion());

        if (ourComponents.first > otherComponents.first) {
            return 1;
        }

        if (ourComponents.first < otherComponents.first) {
            return -1;
        }

        if (ourComponents.second > otherComponents.second) {
            return 1;
        }

        if (ourComponents.second < otherComponents.second) {
            return -1;
        }

        // Code only breaks ties: equal components with codes 5 and 7 give -1, and equal codes as
        // well give 0.
        if (code > versionInfo.code) {
            return 1;
        }

        if (code < versionInfo.code) {
            return -1;
        }

        return 0;
    }
}
