package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;

import retrofit2.Call;

/**
 * Fetches the category list and hands the response to the callback unchanged. The ProxyCallback
 * here is built without an error-handling flag.
 */
public class CategoriesService extends ARestService {

    public void getCategories(WrapperCallback<CategoryResponse> callback, IApi api) {
        api.getCategories().enqueue(new ProxyCallback<>(new WrapperCallback<CategoryResponse>() {
            @Override
            public void success(CategoryResponse responseCategory) {
                callback.success(responseCategory);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }
}
