/*
 * A status code plus an optional list of strings under data. Status is private, so only data is
 * readable from outside.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class GlobalSettingsListResponse(@SerializedName("status")
                                 private var status: Int?,
                                 @SerializedName("data")
                                 var data: ArrayList<String>? = null)
