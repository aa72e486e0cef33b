/*
 * Unwraps default audio, video and subtitle settings from the data field.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class DefaultSettingsResponse(@SerializedName("data") var data: DefaultSettings)
