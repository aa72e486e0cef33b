package com.brivofen.android.ottplayer.managers;

import androidx.annotation.Nullable;

import com.brivofen.android.ottplayer.model.LoginDataWrapper;

/**
 * Holds the current login (access token) in memory for the whole process. MHApi's header
 * interceptor reads it on every request, on OkHttp's threads.
 */
public class AuthenticationManager {
    private static AuthenticationManager instance;

    private volatile LoginDataWrapper loginData;

    private AuthenticationManager() {
    }

    public static synchronized AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    /**
     * Null until a login or a reused token sets it.
     */
    @Nullable
    public LoginDataWrapper getLoginData() {
        return loginData;
    }

    public void setLoginData(@Nullable LoginDataWrapper loginData) {
        this.loginData = loginData;
    }
}
