/*
 * Response wrapper whose data field holds SavedSettings, which stays null until Gson fills it.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SettingsResponse {
    @Expose
    @SerializedName("data")
    var settings: SavedSettings? = null
}
