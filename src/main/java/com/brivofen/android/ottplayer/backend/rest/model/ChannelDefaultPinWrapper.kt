/*
 * Wraps the global PIN settings found under the response's data field.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelDefaultPinWrapper(@field:SerializedName("data")
                               val data: GlobalSettings)
