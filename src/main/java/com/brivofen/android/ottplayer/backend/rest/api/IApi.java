/*
 * Declares the REST endpoints as Retrofit calls: a version check, channel and category lists, a
 * token check, login and logout, programme-guide queries and search, and reading and saving user,
 * channel-PIN and device settings. Each method returns an unexecuted Call that the caller runs
 * with execute or enqueue. A Call runs once, so a retry needs clone. Paths have no leading slash,
 * so they resolve relative to the base URL Retrofit was built with.
 */
package com.brivofen.android.ottplayer.backend.rest.api;

import com.brivofen.android.ottplayer.backend.rest.model.CategoryResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChangeUserPasswordRequest;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelCategoriesResponse;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelDefaultPinWrapper;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsPostModel;
import com.brivofen.android.ottplayer.backend.rest.model.ChannelsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettings;
import com.brivofen.android.ottplayer.backend.rest.model.DefaultSettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.EPGResponseNew;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalChannelSettings;
import com.brivofen.android.ottplayer.backend.rest.model.GlobalSettingsListResponse;
import com.brivofen.android.ottplayer.backend.rest.model.LoginRequest;
import com.brivofen.android.ottplayer.backend.rest.model.LoginResponse;
import com.brivofen.android.ottplayer.backend.rest.model.Settings;
import com.brivofen.android.ottplayer.backend.rest.model.SettingsResponse;
import com.brivofen.android.ottplayer.backend.rest.model.VersionInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IApi {

    /**
     * Fetches latest.json from that base path; the result is a VersionInfo, whose compareTo
     * decides whether it is newer.
     */
    @GET("latest.json")
    Call<VersionInfo> getLatestVersion();

    /**
     * @return A list of channels, for which a user has access.
     */
    @GET("channels")
    Call<ChannelsResponse> getAvailableChannels();

    /**
     * @return A categories of channels
     */
    @GET("channels/categories")
    Call<ChannelCategoriesResponse> getChannelCategories();
    /**
     * The body is Void, so only the HTTP status of the response tells whether the stored token is
     * still accepted.
     */
    @GET("users/check")
    Call<Void> checkForValidToken();

    @POST("users/me/changepassword")
    Call<Void> changeUserPassword(@Body ChangeUserPasswordRequest changeUserPasswordRequest);

    @GET("epgs/categories")
    Call<CategoryResponse> getCategories();

    /**
     * The all flag goes into the query string as all=true or all=false; id fills the path segment.
     */
    @GET("epgs/{id}")
    Call<EPGResponseNew> getEPG(@Path("id") String id, @Query("all") boolean all);

    /**
     * Both strings fill path segments, so Retrofit URL-encodes them; a null value makes Retrofit
     * throw when building the request.
     */
    @GET("epgs/categories/{category}/subcategories/{subcategory}")
    Call<EPGResponseNew> getFilteredResults(@Path("category") String category, @Path("subcategory") String subcategory);

    @GET("metrics/top")
    Call<EPGResponseNew> getFilteredResultForMostWatched();

    @GET("users/me/lastContent")
    Call<EPGResponseNew> getFilteredResultForMyShows();

    /**
     * Sends a ChannelsPostModel body instead of a query, and gets back the same EPGResponseNew
     * shape as the other guide queries.
     */
    @POST("epgs/day")
    Call<EPGResponseNew> getDayEpg(@Body ChannelsPostModel channelsPost);

    /**
     * The text is sent as query=...; a null value drops the parameter.
     */
    @GET("search")
    Call<EPGResponseNew> search(@Query("query") String query);

    @GET("users/me/device_settings")
    Call<SettingsResponse> getSavedSettings();

    /**
     * Same path as savePinSettings, read with GET and written with POST, but with different body
     * types.
     */
    @GET("users/me/channelSettings")
    Call<ChannelDefaultPinWrapper> getChannelSettingsPin();

    @POST("users/me/channelSettings")
    Call<Void> savePinSettings(@Body GlobalChannelSettings globalChannelSettings);

    @POST("users/me/device_settings")
    Call<Void> saveSettings(@Body Settings settings);

    /**
     * users/me is also the target of saveDefaultSettingsLists; reading uses
     * DefaultSettingsResponse and writing uses DefaultSettings.
     */
    @GET("users/me")
    Call<DefaultSettingsResponse> getDefaultSettingsLists();

    @POST("users/me")
    Call<Void> saveDefaultSettingsLists(@Body DefaultSettings defaultSettings);

    /**
     * The three config lists share GlobalSettingsListResponse and differ only in path.
     */
    @GET("config/resolutions")
    Call<GlobalSettingsListResponse> getDefaultVideoList();

    @GET("config/audiolangs")
    Call<GlobalSettingsListResponse> getDefaultAudioList();

    @GET("config/sublangs")
    Call<GlobalSettingsListResponse> getDefaultSubsList();

    @POST("users/login")
    Call<LoginResponse> login(@Body LoginRequest loginRequest);

    @POST("users/logout")
    Call<Void> logout();
}
