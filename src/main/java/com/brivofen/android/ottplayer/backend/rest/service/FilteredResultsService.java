/*
 * Requests filtered programme lists by category and subcategory, the most watched list and the
 * user's own shows, and funnels every successful response through getFilteredResultsSuccess. That
 * helper turns a missing or empty list into an empty result plus a toast, using the activity field
 * inherited from ARestService. As a result, a successful response always reaches the caller as
 * success with a non-null list. Failures go to the caller untouched.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class FilteredResultsService extends ARestService {

    /**
     * Passed as the icon argument when the empty-result toast is shown.
     */
    public static final int NO_ICON_ID = -1;

    public void getFilteredResult(String category, String subcategory, WrapperCallback<List<EPG>> callback, IApi api) {
        api.getFilteredResults(category, subcategory).enqueue(new ProxyCallback<>(new WrapperCallback<EPGResponseNew>() {

            @Override
            public void success(EPGResponseNew filteredResultsResponse) {
                getFilteredResultsSuccess(callback, filteredResultsResponse);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    public void getFilteredResultForMostWatched(WrapperCallback<List<EPG>> callback, IApi api, boolean useDefaultErrorHandling) {
        api.getFilteredResultForMostWatched().enqueue(new ProxyCallback<>(new WrapperCallback<EPGResponseNew>() {

            @Override
            public void success(EPGResponseNew filteredResultsResponse) {
                getFilteredResultsSuccess(callback, filteredResultsResponse);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }, useDefaultErrorHandling));
    }

    public void getMyShows(WrapperCallback<List<EPG>> callback, IApi api) {
        api.getFilteredResultForMyShows().enqueue(new ProxyCallback<>(new WrapperCallback<EPGResponseNew>() {

            @Override
            public void success(EPGResponseNew filteredResultsResponse) {
                getFilteredResultsSuccess(callback, filteredResultsResponse);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * A null response, a null list and an empty list are treated alike: the toast appears only
     * when activity is set, and the callback still receives success with an empty list rather than
     * failure. Otherwise the entries are copied into a new list, so three EPGs in the response
     * give a new three-element list.
     */
    private void getFilteredResultsSuccess(WrapperCallback<List<EPG>> callback, EPGResponseNew filteredResultsResponse) {
        List<EPG> epgs = new ArrayList<>();
        List<EPG> rest = filteredResultsResponse == null ? null : filteredResultsResponse.getEpgs();

        if ((rest == null || rest.isEmpty()) && activity != null) {
            ToastUtil.INSTANCE.showStyledToastMessage(activity, activity.getString(R.string.no_shows_in_selected_category), NO_ICON_ID);
        }

        if (rest != null) {
            for (EPG restF : rest) {
                epgs.add(restF);
            }
        }
        callback.success(epgs);
    }
}
