package com.brivofen.android.ottplayer.model;

import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;

/**
 * The login the app holds: the access token sent as "Bearer" and the expiresIn value it came
 * with (seconds of validity in a users/login reply).
 */
public class LoginDataWrapper {
    private final String accessToken;
    private final int expiresIn;

    public LoginDataWrapper(LoginResponse.Data data) {
        this(data.getAccessToken(), data.getExpiresIn());
    }

    public LoginDataWrapper(String accessToken, int expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }
}
