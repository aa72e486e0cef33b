/*
 * Gson turns this into the users/login JSON body, with each SerializedName key naming its field;
 * there are only setters, so the values go out and are never read back here.
 */
package com.brivofen.android.ottplayer.backend.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body posted to users/login. LoginService sets every field; only email and password vary.
 */
public class LoginRequest {
    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    @SerializedName("grant_type")
    private String grantType;

    /**
     * Sent as a JSON number, not a boolean; an unset value is 0.
     */
    @SerializedName("rememberme")
    private int rememberme;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public void setRememberme(int rememberme) {
        this.rememberme = rememberme;
    }
}
