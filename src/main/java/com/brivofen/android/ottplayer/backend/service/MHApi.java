/*
 * Provides one process-wide entry point for all backend requests. init builds an OkHttp client, a
 * Gson-backed Retrofit IApi and six service objects, and getInstance throws until init has run.
 * Each public request method hands the caller's callback and the shared IApi to one service, which
 * does the call and its error handling. registerActivity and unregisterActivity pass the current
 * Activity to every service, so their dialogs and navigation have a host. The client puts the
 * bearer token from AuthenticationManager on each request, keeps cookies in SharedPreferences and
 * logs only request and response lines.
 */
package com.brivofen.android.ottplayer.backend.service;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.brivofen.android.ottplayer.backend.rest.api.IApi;
import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPG;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.service.CategoriesService;
import com.brivofen.android.ottplayer.backend.rest.service.ChannelsService;
import com.brivofen.android.ottplayer.backend.rest.service.EPGService;
import com.brivofen.android.ottplayer.backend.rest.service.FilteredResultsService;
import com.brivofen.android.ottplayer.backend.rest.service.LoginService;
import com.brivofen.android.ottplayer.backend.rest.service.SettingsService;
import com.brivofen.android.ottplayer.backend.service.ARestService.WrapperCallback;
import com.brivofen.android.ottplayer.base.BaseApplication;
import com.brivofen.android.ottplayer.managers.AuthenticationManager;
import com.brivofen.android.ottplayer.model.ChannelCategoryWrapper;
import com.brivofen.android.ottplayer.model.EPGItem;
import com.brivofen.android.ottplayer.model.LoginDataWrapper;
import com.brivofen.android.ottplayer.model.SettingsWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One instance is held in mApi, and methods are not synchronized.
 */
@SuppressWarnings("ConstantConditions")
public class MHApi {
    private Activity mContext;
    private IApi iApi;
    /**
     * Static, so each construction replaces the client used by getHttpClient's interceptors and by
     * the previous instance's field.
     */
    private static OkHttpClient okHttpClient;

    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer";
    private static MHApi mApi;
    /**
     * Static and rewritten by each construction, so getBaseUrl reports the most recent init.
     */
    private static String baseUrl;

    private EPGService epgService;
    private LoginService loginService;
    private ChannelsService channelsService;
    private SettingsService settingsService;
    private CategoriesService categoriesService;
    private FilteredResultsService filteredResultsService;

    /**
     * Keeps every service so that registering or unregistering an activity reaches all of them.
     */
    private List<ARestService> allServices;

    public static void init(@Nullable String baseUrl) {
        // If an instance already exists, baseUrl is ignored.
        init(baseUrl, false);
    }

    public static void init(@Nullable String baseUrl, boolean reinit) {
        // Reinit builds new services without a registered activity, so registerActivity must be
        // called again for dialogs to appear.
        if (mApi == null || reinit) {
            mApi = new MHApi(baseUrl);
        }
    }

    public static MHApi getInstance() {
        if (mApi == null) {
            // Every request method reaches the instance through here, so init must come first.
            throw new IllegalStateException("Must call init() first!");
        }
        return mApi;
    }

    public static boolean isInitialized() {
        return mApi != null;
    }

    private MHApi(@Nullable String baseUrl) {
        // A null or empty argument falls back to getServiceUrl. Retrofit rejects a base URL that
        // doesn't end in a slash.
        MHApi.baseUrl = TextUtils.isEmpty(baseUrl) ? getServiceUrl() : baseUrl;
        okHttpClient = getHttpClient();
        iApi = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(MHApi.baseUrl)
                .client(okHttpClient)
                .build().create(IApi.class);

        // Services keep no IApi themselves, since each call below passes iApi in.
        initAllServices();
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    private void initAllServices() {
        epgService = new EPGService();
        loginService = new LoginService();
        channelsService = new ChannelsService();
        settingsService = new SettingsService();
        categoriesService = new CategoriesService();
        filteredResultsService = new FilteredResultsService();

        allServices = new ArrayList<>();
        allServices.add(epgService);
        allServices.add(loginService);
        allServices.add(channelsService);
        allServices.add(settingsService);
        allServices.add(categoriesService);
        allServices.add(filteredResultsService);

    }

    public void checkForValidToken(WrapperCallback<Void> callback, boolean useDefaultErrorHandling, boolean showErrorDialog) {
        // Every request method follows this pattern of forwarding to one service with iApi added.
        loginService.checkForValidToken(callback, iApi, useDefaultErrorHandling, showErrorDialog);
    }

    public void getEpg(String channelId, WrapperCallback<List<EPGItem>> callback) {
        epgService.getEPG(channelId, callback, iApi);
    }

    public void getDayEpgs(List<String> ids, int day, WrapperCallback<List<EPG>> callback, boolean useDefaultErrorHandling) {
        epgService.getDayEpgs(ids, day, callback, iApi, useDefaultErrorHandling);
    }

    public void login(WrapperCallback<LoginDataWrapper> callback, String userName, String password,
                      int numberOfTryOuts, boolean useDefaultErrorHandling) {
        // Silent login calls this with zero tries and default handling off.
        loginService.login(userName, password, numberOfTryOuts, useDefaultErrorHandling, callback, iApi);
    }

    public void logout(WrapperCallback<Void> callback) {
        loginService.logout(callback, iApi);
    }

    public void getAvailableChannels(WrapperCallback<ChannelsResponse> callback, boolean useDefaultErrorHandling) {
        channelsService.getAvailableChannels(callback, iApi, useDefaultErrorHandling);
    }

    /**
     * Default error handling is on.
     */
    public void getAvailableChannels(WrapperCallback<ChannelsResponse> callback) {
        getAvailableChannels(callback, true);
    }

    public void getChannelCategories(WrapperCallback<Map<String, ChannelCategoryWrapper>> callback) {
        // No flag is passed here, so the handling choice is the service's.
        channelsService.getChannelCategories(callback, iApi);
    }

    public void saveSettings(Settings newSettings, WrapperCallback<Object> callback) {
        settingsService.saveSettings(newSettings, iApi, callback);
    }

    public void getSettings(WrapperCallback<SettingsWrapper> callback) {
        settingsService.getSavedSettings(callback, iApi);
    }

    public void getUserPin(WrapperCallback<ChannelDefaultPinWrapper> pinWrapperWrapperCallback) {
        settingsService.getUserPin(pinWrapperWrapperCallback, iApi);
    }

    public void saveUserPin(GlobalChannelSettings pin) {
        // No callback is taken, so the caller learns nothing of the outcome.
        settingsService.saveUserPin(pin, iApi);
    }

    public void getGlobalSettings(WrapperCallback<DefaultSettingsResponse> globalSettingsWrapperCallback) {
        settingsService.getGlobalDefaultSettingsList(globalSettingsWrapperCallback, iApi);
    }

    public void saveGlobalSettings(DefaultSettings settings) {
        // As with saveUserPin, the result is not reported to the caller.
        settingsService.saveDefaultSettingsLists(settings, iApi);
    }

    public void getDefaultSubsList(WrapperCallback<GlobalSettingsListResponse> callback) {
        settingsService.getDefaultSubsList(callback, iApi);
    }

    public void getDefaultVideoList(WrapperCallback<GlobalSettingsListResponse> callback) {
        settingsService.getDefaultVideoList(callback, iApi);
    }

    public void getDefaultAudioList(WrapperCallback<GlobalSettingsListResponse> callback) {
        settingsService.getDefaultAudioList(callback, iApi);
    }

    public void changeUserPassword(WrapperCallback<Void> callback, ChangeUserPasswordRequest request) {
        settingsService.changeUserPassword(callback, request, iApi);
    }

    public void getCategories(WrapperCallback<CategoryResponse> callback) {
        categoriesService.getCategories(callback, iApi);
    }

    public void getFilteredResults(String filter, String value, WrapperCallback<List<EPG>> callback) {
        // filter and value are passed unchanged to the service.
        filteredResultsService.getFilteredResult(filter, value, callback, iApi);
    }

    public void getMostWatchedShows(WrapperCallback<List<EPG>> callback, boolean useDefaultErrorHandling) {
        filteredResultsService.getFilteredResultForMostWatched(callback, iApi, useDefaultErrorHandling);
    }

    public void getMyShows(WrapperCallback<List<EPG>> callback) {
        filteredResultsService.getMyShows(callback, iApi);
    }

    public EPGService.CancelSearchListener search(String searchKey, WrapperCallback<List<EPG>> callback) {
        // Passes back the listener that EPGService.search returns for this search.
        return epgService.search(searchKey, callback, iApi);
    }

    @NonNull
    private OkHttpClient getHttpClient() {
        // Cookies are stored in SharedPreferences through the app context, so they outlive the
        // process.
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
                new SharedPrefsCookiePersistor(BaseApplication.getAppContext()));
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Request/response bodies and headers carry credentials and tokens, so only the basics are logged
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // HeaderInterceptor is an application interceptor, so it runs once per call, while the
        // logging network interceptor sees each request as sent. Both timeouts are 60 s.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .addNetworkInterceptor(loggingInterceptor)
                .connectTimeout(60, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
        // newBuilder keeps the settings above and shares the connection pool, and the two cookie
        // interceptors run after HeaderInterceptor in the order added, each given the first
        // client.
        return client.newBuilder()
                .addInterceptor(new LoadPersistentCookieInterceptor(client))
                .addInterceptor(new SavePersistentCookieInterceptor(client))
                .build();
    }

    private class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            final Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();

            // With no login data, the request goes out without an Authorization header, for
            // example before login.
            if (AuthenticationManager.getInstance().getLoginData() != null) {
                String token = AuthenticationManager.getInstance().getLoginData().getAccessToken();
                // The result has the form "Bearer abc123". addHeader appends, so an existing
                // Authorization header would stay alongside it.
                requestBuilder.addHeader(AUTHORIZATION, String.format("%s %s", BEARER, token));
            }

            Request request = requestBuilder.build();
            return chain.proceed(request);
        }
    }

    public void registerActivity(Activity activity) {
        // A null activity is ignored, and any earlier registration stays in place.
        if (activity != null) {
            this.mContext = activity;
            for (ARestService service : allServices) {
                service.registerContext(mContext);
            }
        }
    }

    public void unregisterActivity() {
        // Services stop showing dialogs or opening screens until the next registerActivity.
        mContext = null;
        for (ARestService service : allServices) {
            service.unregisterContext();
        }
    }

    public Context getActivity() {
        // Returns the registered Activity, or null before registration and after
        // unregisterActivity.
        return mContext;
    }

    private String getServiceUrl() {
        // The default base URL, used when init gets a null or empty one; it ends in a slash as
        // Retrofit requires.
        return "https://play.ott-service.example/v1/";
    }
}
