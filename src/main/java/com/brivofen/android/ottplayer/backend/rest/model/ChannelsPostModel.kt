/*
 * Request body listing channel id and offset pairs under "channels".
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

class ChannelsPostModel(@SerializedName("channels") val channels: List<ChannelPostModel>)
