package com.brivofen.android.ottplayer.backend.service;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Saves the Set-Cookie headers of the final response into the client's cookie jar, for the URL
 * that response came from.
 */
public class SavePersistentCookieInterceptor implements Interceptor {
    private final OkHttpClient client;

    public SavePersistentCookieInterceptor(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        HttpUrl url = response.request().url();
        List<Cookie> cookies = Cookie.parseAll(url, response.headers());
        if (!cookies.isEmpty()) {
            client.cookieJar().saveFromResponse(url, cookies);
        }
        return response;
    }
}
