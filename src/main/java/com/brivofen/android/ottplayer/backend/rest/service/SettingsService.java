/*
 * Wraps the settings endpoints of IApi: saved user settings, the channel PIN, the default subs,
 * audio and video lists, the default settings lists and password changes. Most methods enqueue the
 * request with a ProxyCallback and pass both outcomes straight to the caller's callback.
 * getSavedSettings also feeds the server time to ServerTimeHelper before answering. The two save
 * methods that take no callback discard both outcomes inside their own empty callbacks.
 */
package com.brivofen.android.ottplayer.backend.rest.service;

import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.model.SettingsResponse;
import com.brivofen.android.ottplayer.backend.service.ARestService;
import com.brivofen.android.ottplayer.helper.ServerTimeHelper;
import com.brivofen.android.ottplayer.model.SettingsWrapper;

import retrofit2.Call;

public class SettingsService extends ARestService {

    /**
     * The raw WrapperCallback passes the response through as an untyped Object, whatever the
     * endpoint returns.
     */
    public void saveSettings(Settings settings, IApi api, final WrapperCallback<Object> saveSettingsCallback) {
        api.saveSettings(settings).enqueue(new ProxyCallback<>(new WrapperCallback() {
            @Override
            public void success(Object response) {
                saveSettingsCallback.success(response);
            }

            @Override
            public void failure(Call call, Throwable t) {
                saveSettingsCallback.failure(call, t);
            }
        }));
    }

    public void getSavedSettings(WrapperCallback<SettingsWrapper> callback, IApi api) {
        api.getSavedSettings().enqueue(new ProxyCallback<>(new WrapperCallback<SettingsResponse>() {
            @Override
            public void success(SettingsResponse settingsResponse) {
                // The server time is handed to ServerTimeHelper before the callback runs, so code
                // in the callback already sees it. The same Settings object is then wrapped in a
                // SettingsWrapper for the caller.
                ServerTimeHelper.onServerTimeReceived(settingsResponse.getSettings().getServerTime());
                callback.success(new SettingsWrapper(settingsResponse.getSettings()));
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * Forwards the pin wrapper exactly as received, with no conversion.
     */
    public void getUserPin(WrapperCallback<ChannelDefaultPinWrapper> callback, IApi api) {
        api.getChannelSettingsPin().enqueue(new ProxyCallback<>(new WrapperCallback<ChannelDefaultPinWrapper>() {
            @Override
            public void success(ChannelDefaultPinWrapper pinWrapper) {
                callback.success(pinWrapper);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call, t);
            }
        }));
    }

    /**
     * There is no caller callback here: success and failure both end in empty methods. Apart from
     * whatever ProxyCallback does itself, the caller cannot learn whether the save worked.
     */
    public void saveUserPin(GlobalChannelSettings channelSettings, IApi api) {
        api.savePinSettings(channelSettings).enqueue(new ProxyCallback<>(new WrapperCallback<Object>() {
            @Override
            public void failure(Call call, Throwable t) {
            }

            @Override
            public void success(Object emptyResponse) {
            }
        }));
    }

    /**
     * Passes the default settings response on whole, leaving the reading of its lists to the
     * caller.
     */
    public void getGlobalDefaultSettingsList(WrapperCallback<DefaultSettingsResponse> globalSettingsCallback, IApi api) {
        api.getDefaultSettingsLists().enqueue(new ProxyCallback<>(new WrapperCallback<DefaultSettingsResponse>() {
            @Override
            public void success(DefaultSettingsResponse defaultSettings) {
                globalSettingsCallback.success(defaultSettings);
            }

            @Override
            public void failure(Call call, Throwable t) {
                globalSettingsCallback.failure(call,t);
            }
        }));
    }

    /**
     * Like saveUserPin, this takes no callback and ignores both outcomes of the request.
     */
    public void saveDefaultSettingsLists(DefaultSettings defaultSettings, IApi api) {
        api.saveDefaultSettingsLists(defaultSettings).enqueue(new ProxyCallback<>(new WrapperCallback<Object>() {
            @Override
            public void failure(Call call, Throwable t) {

            }

            @Override
            public void success(Object response) {

            }
        }));
    }

    /**
     * This method and the audio and video list getters below differ only in the endpoint they
     * call; each forwards the GlobalSettingsListResponse unchanged.
     */
    public void getDefaultSubsList(WrapperCallback<GlobalSettingsListResponse> callback, IApi api) {
        api.getDefaultSubsList().enqueue(new ProxyCallback<>(new WrapperCallback<GlobalSettingsListResponse>() {
            @Override
            public void success(GlobalSettingsListResponse defaultSettings) {
                callback.success(defaultSettings);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call,t);
            }
        }));
    }

    /**
     * Same pattern as getDefaultSubsList, for the audio list endpoint.
     */
    public void getDefaultAudioList(WrapperCallback<GlobalSettingsListResponse> callback, IApi api) {
        api.getDefaultAudioList().enqueue(new ProxyCallback<>(new WrapperCallback<GlobalSettingsListResponse>() {
            @Override
            public void success(GlobalSettingsListResponse defaultSettings) {
                callback.success(defaultSettings);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call,t);
            }
        }));
    }

    /**
     * Same pattern as getDefaultSubsList, for the video list endpoint.
     */
    public void getDefaultVideoList(WrapperCallback<GlobalSettingsListResponse> callback, IApi api) {
        api.getDefaultVideoList().enqueue(new ProxyCallback<>(new WrapperCallback<GlobalSettingsListResponse>() {
            @Override
            public void success(GlobalSettingsListResponse defaultSettings) {
                callback.success(defaultSettings);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call,t);
            }
        }));
    }

    /**
     * As with logout, the raw callback yields an Object that is cast to Void, which succeeds only
     * for a null body.
     */
    public void changeUserPassword (WrapperCallback<Void> callback, ChangeUserPasswordRequest request, IApi api) {
        api.changeUserPassword(request).enqueue(new ProxyCallback<>(new WrapperCallback() {
            @Override
            public void success(Object response) {
                callback.success((Void) response);
            }

            @Override
            public void failure(Call call, Throwable t) {
                callback.failure(call,t);
            }
        }));
    }
}
