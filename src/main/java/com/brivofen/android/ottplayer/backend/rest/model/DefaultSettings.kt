/*
 * Holds default audio, video quality and subtitle choices. Any argument left out falls back to the
 * DEFAULT marker string.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.SerializedName

const val DEFAULT = "und"

class DefaultSettings(@SerializedName("audio") var audio: String = DEFAULT,
                      @SerializedName("video_quality") var video: String = DEFAULT,
                      @SerializedName("subtitles") var subtitles: String = DEFAULT)
