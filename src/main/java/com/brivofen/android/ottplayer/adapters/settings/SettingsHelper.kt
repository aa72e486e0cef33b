package com.brivofen.android.ottplayer.adapters.settings

import com.brivofen.android.ottplayer.backend.rest.model.Settings
import com.brivofen.android.ottplayer.backend.service.ARestService
import com.brivofen.android.ottplayer.backend.service.MHApi
import com.brivofen.android.ottplayer.controller.ChannelController
import com.brivofen.android.ottplayer.helper.SharedPreferencesHelper
import com.brivofen.android.ottplayer.model.SettingsWrapper

import retrofit2.Call

/**
 * Keeps the user's device settings in step with the server and remembers the last selected
 * channel across launches.
 */
object SettingsHelper {

    private const val SELECTED_CHANNEL_KEY = "selected_channel_id"

    /**
     * Taken from the last settings read from the server and sent back unchanged with every save.
     */
    private var password: String? = null
    private var languageCode: String? = null

    @JvmStatic
    fun onSettingsReceived(settings: SettingsWrapper) {
        password = settings.password
        languageCode = settings.languageCode
    }

    @JvmStatic
    fun setSelectedChannel(channelId: String?) {
        SharedPreferencesHelper.getAppPrefs().edit().putString(SELECTED_CHANNEL_KEY, channelId).apply()
    }

    /**
     * Null until a channel has been selected once.
     */
    @JvmStatic
    fun getSelectedChannelID(): String? {
        return SharedPreferencesHelper.getAppPrefs().getString(SELECTED_CHANNEL_KEY, null)
    }

    /**
     * Posts the current channel list (order, visibility, locks and per-channel tracks), the unlock
     * period and the clock flag to users/me/device_settings. The settings travel only in the
     * device list; the older channelPreffs map is left out, because when the server returns one it
     * takes precedence over the device list on the next start.
     */
    @JvmStatic
    @JvmOverloads
    fun saveSettingsOnServer(callback: ARestService.WrapperCallback<Any>? = null) {
        val settings = Settings(password,
                languageCode,
                null,
                ChannelController.getDeviceSettingsChannelList(false),
                ChannelController.getUnlockChannelPeriod(),
                ChannelController.getIsClockAlwaysOn())

        MHApi.getInstance().saveSettings(settings, callback ?: object : ARestService.WrapperCallback<Any> {
            override fun success(body: Any?) {}

            override fun failure(call: Call<*>?, exception: Throwable) {}
        })
    }
}
