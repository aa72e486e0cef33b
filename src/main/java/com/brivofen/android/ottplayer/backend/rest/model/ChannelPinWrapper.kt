/*
 * Wraps per-channel lock PIN settings received under the data field.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelPinWrapper(@field:SerializedName("data")
                        val data: GlobalChannelSettings)
