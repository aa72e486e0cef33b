/*
 * Holds one channel as Gson parses it from the backend, including images, tags, the current EPG
 * entry, age and lock data. With the no-argument constructor, each property initializer stays in
 * place whenever its JSON field is absent. The companion's update copies the audio, resolution and
 * subtitle choices from a DeviceSettingsChannel onto an existing Channel.
 */
package com.brivofen.android.ottplayer.backend.rest.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Channel() {


    @SerializedName("images")
    var images: Images? = null

    @Expose
    @SerializedName("category")
    var category: Long? = 0

    @Expose
    @SerializedName("tags")
    var tags: List<String>? = ArrayList()

    @Expose
    @SerializedName("position")
    var position: Int? = 0

    @SerializedName("lockedPIN")
    var lockedPin: String? = "0000"

    @SerializedName("access")
    var access: Int? = 0

    @Expose
    @SerializedName("name")
    var name: String? = null

    @Expose
    @SerializedName("tumblrurl")
    var tumblrUrl: String? = null

    @Expose
    @SerializedName("id")
    var id: String? = null

    @SerializedName("currentepg")
    var currentEpg: EPG? = null

    @SerializedName("age")
    var age: Int? = null

    @SerializedName("audio")
    var audio: String? = null

    @SerializedName("subtitles")
    var subtitles: String? = null

    @SerializedName("resolution")
    var resolution: String? = null

    @SerializedName("logos")
    @Deprecated(message = "Use property 'images' instead")
    var logos: String? = null

    @SerializedName("locked")
    var isLocked: Boolean = false

    companion object {

        /**
         * Mutates the given channel and returns that same instance, leaving all other fields
         * untouched.
         */
        fun update(itemChannel: DeviceSettingsChannel, channel: Channel): Channel {
            channel.audio = itemChannel.audio
            channel.resolution = itemChannel.resolution
            channel.subtitles = itemChannel.subtitles
            return channel
        }
    }

    /**
     * Sets every property from its arguments, overriding all defaults, including the deprecated
     * logos.
     */
    constructor(name: String, id: String, category: Long, tags: List<String>, tumblrUrl: String, position: Int,
                currentepg: EPG, age: Int?, audio: String, subtitles: String, resolution: String,
                logos: String, locked: Boolean, access: Int, lockedPin: String) : this() {
        this.name = name
        this.id = id
        this.category = category
        this.tags = tags
        this.tumblrUrl = tumblrUrl
        this.position = position
        this.currentEpg = currentepg
        this.age = age
        this.audio = audio
        this.subtitles = subtitles
        this.resolution = resolution
        this.logos = logos
        this.isLocked = locked
        this.access = access
        this.lockedPin = lockedPin
    }
}
