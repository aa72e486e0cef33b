/*
 * Holds the parsed configuration reply: an integer status and a nested Data block with API
 * version, a hockeyAppId string, login domain, base URL, server time and a developer PIN, all read
 * through getters only.
 */
package com.brivofen.android.ottplayer.backend;

import com.google.gson.annotations.SerializedName;

public class ConfigResponse {
    public final static String DEV_PIN_DEFAULT = "820105";

    public Data getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    @SerializedName("data")
    private Data data;

    private int status;

    public static class Data {
        String apiVersion;
        String hockeyAppId;
        String loginDomain;
        String baseUrl;

        /**
         * This default comes from a field initializer, so it survives when the reply has no devPIN
         * key; an explicit JSON null still overwrites it.
         */
        String devPIN = DEV_PIN_DEFAULT;

        /**
         * The JSON key is server_time; a missing key leaves 0.
         */
        @SerializedName("server_time")
        long serverTime;

        public String getApiVersion() {
            return apiVersion;
        }

        public String getHockeyAppId() {
            return hockeyAppId;
        }

        public String getLoginDomain() {
            return loginDomain;
        }

        public String getBaseUrl() { return baseUrl; }

        public long getServerTime() {
            return serverTime;
        }

        public String getDevPIN() { return devPIN; }
    }
}
