/*
 * Pairs a channel id with an integer offset for a request body.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelPostModel(@SerializedName("id") val channelId: String, @SerializedName("offset") val offset: Int)
