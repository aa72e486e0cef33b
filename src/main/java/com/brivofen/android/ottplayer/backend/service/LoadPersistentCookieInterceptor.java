package com.brivofen.android.ottplayer.backend.service;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Puts the cookies that the client's cookie jar holds for the request URL into its Cookie header.
 * header() replaces, so when OkHttp adds the jar's cookies again later the request still carries
 * each cookie once.
 */
public class LoadPersistentCookieInterceptor implements Interceptor {
    private final OkHttpClient client;

    public LoadPersistentCookieInterceptor(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        List<Cookie> cookies = client.cookieJar().loadForRequest(request.url());
        if (cookies.isEmpty()) {
            return chain.proceed(request);
        }
        StringBuilder cookieHeader = new StringBuilder();
        for (Cookie cookie : cookies) {
            if (cookieHeader.length() > 0) {
                cookieHeader.append("; ");
            }
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return chain.proceed(request.newBuilder().header("Cookie", cookieHeader.toString()).build());
    }
}
