/*
 * Wraps the channel endpoints of IApi, and each call builds a fresh Retrofit request with no state
 * kept between calls. The asynchronous methods enqueue the request and route the outcome through a
 * ProxyCallback around an inner WrapperCallback, which either passes the response on or reshapes
 * it first. getAvailableChannelsSynchronically fetches the same list as getAvailableChannels, but
 * it blocks and returns the list directly.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategory;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;

public class ChannelsService extends ARestService {

    /**
     * useDefaultErrorHandling is passed through to ProxyCallback. Success and failure both go straight to the
     * caller.
     */
    public void getAvailableChannels(WrapperCallback<ChannelsResponse> callback, IApi api, boolean useDefaultErrorHandling) {
        api.getAvailableChannels().enqueue(new ProxyCallback<>(new WrapperCallback<ChannelsResponse>() {
            @Override
            public void success(ChannelsResponse channelsResponse) {
                callback.success(channelsResponse);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call,t);
            }
        },useDefaultErrorHandling));
    }

    /**
     * Blocks the calling thread on execute() until the server answers. Returns null when the
     * request throws an IOException or RuntimeException, and also when Retrofit's body() is null
     * for an unsuccessful response, so callers must check for null.
     */
    @Nullable
    public ChannelsResponse getAvailableChannelsSynchronically(IApi api) {
        try {
            return api.getAvailableChannels().execute().body();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void getChannelCategories(WrapperCallback<Map<String,ChannelCategoryWrapper>> callback, IApi api) {
        api.getChannelCategories().enqueue(new ProxyCallback<>(new WrapperCallback<ChannelCategoriesResponse>() {
            @Override
            public void success(ChannelCategoriesResponse channelsCategoriesResponse) {

                // Each entry becomes a wrapper that carries its own key: key "12" with category C
                // becomes "12" -> ChannelCategoryWrapper(C, "12"). The result is a new HashMap, so
                // no ordering from the response is kept.
                Map<String, ChannelCategory> responseCategory = channelsCategoriesResponse.getData();
                Map<String,ChannelCategoryWrapper> channelCategories = new HashMap<>();

                for(String key : responseCategory.keySet()){
                    channelCategories.put(key,new ChannelCategoryWrapper(responseCategory.get(key),key));
                }

                callback.success(channelCategories);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }


}
