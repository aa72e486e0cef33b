package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of users/login: the access token and its lifetime under "data".
 */
public class LoginResponse {
    @SerializedName("data")
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * Static, so Gson can build it with its no-arg constructor.
     */
    public static class Data {
        @SerializedName("access_token")
        private String accessToken;

        /**
         * Lifetime of the token in seconds.
         */
        @SerializedName("expires_in")
        private int expiresIn;

        public String getAccessToken() {
            return accessToken;
        }

        public int getExpiresIn() {
            return expiresIn;
        }
    }
}
