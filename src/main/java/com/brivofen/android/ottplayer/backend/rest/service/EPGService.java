/*
 * Loads programme guide entries through IApi: the guide for one channel, one day's guide for a
 * list of channels, and a free-text search that the caller can cancel. Each request is enqueued
 * with a ProxyCallback around an inner WrapperCallback that converts the response's EPG list or
 * passes it on. getEPG is the only method that wraps entries as EPGItem and reorders them; the
 * others deliver the server's list as it came.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelPostModel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsPostModel;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.model.EPGItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;

public class EPGService extends ARestService {

    public void getEPG(String id, WrapperCallback<List<EPGItem>> callback, IApi api) {
        api.getEPG(id, true).enqueue(new ProxyCallback<>(new WrapperCallback<EPGResponseNew>() {
            @Override
            public void success(EPGResponseNew epgResponse) {
                // Each raw EPG is wrapped one to one and then sorted by start time, latest first.
                // For example, entries starting at 18:00, 20:00 and 19:00 reach the callback as
                // 20:00, 19:00, 18:00.
                List<EPGItem> epgs = new ArrayList<>();
                for(EPG epg: epgResponse.getEpgs()){
                    epgs.add(new EPGItem(epg));
                }

                // newest first
                Collections.sort(epgs, Collections.reverseOrder((v1, v2) -> v1.getStart().compareTo(v2.getStart())));

                callback.success(epgs);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * Every channel id is paired with the same day value. An empty id list still sends a
     * request, just with no channels. The response list is handed on unchanged.
     */
    public void getDayEpgs(List<String> channelIds, int day, WrapperCallback<List<EPG>> callback, IApi api, boolean useDefaultErrorHandling) {

        List<ChannelPostModel> channelPostModelList = new ArrayList<>();

        for(String channelId: channelIds ){
            channelPostModelList.add(new ChannelPostModel(channelId,day));
        }

        ChannelsPostModel channelsPostModel = new ChannelsPostModel(channelPostModelList);

        api.getDayEpg(channelsPostModel).enqueue(new ProxyCallback<>(new WrapperCallback<EPGResponseNew>() {
            @Override
            public void success(EPGResponseNew dayEpgResponse) {
                List<EPG> epgList = dayEpgResponse.getEpgs();
                callback.success(epgList);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }, useDefaultErrorHandling));
    }

    public CancelSearchListener search(String query, WrapperCallback<List<EPG>> callback, IApi api) {
        // The Call is held in a local so that the returned listener cancels this exact request.
        Call<EPGResponseNew> call = api.search(query);
        call.enqueue(new ProxyCallback<>(new WrapperCallback<EPGResponseNew>() {

            @Override
            public void success(EPGResponseNew searchResponse) {
                List<EPG> epgs = searchResponse.getEpgs();
                callback.success(epgs);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));

        // The method reference can implement CancelSearchListener because that interface has a
        // single abstract method. Invoking onCancelSerarch calls Call.cancel(), and if the request
        // has not finished yet, Retrofit then reports it to the enqueued callback as a failure
        // rather than a success.
        return call::cancel;
    }

    public interface CancelSearchListener {
        void onCancelSerarch();
    }
}
