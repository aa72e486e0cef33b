/*
 * Holds per-channel user preferences, with Gson mapping each field to the JSON key shown, so
 * channelNumber is read and written under "position".
 */
package com.brivofen.android.ottplayer.model

import com.google.gson.annotations.SerializedName

class ChannelSettings {
    @SerializedName("visible")
    internal var isVisible: Boolean? = null

    @SerializedName("locked")
    internal var isLocked: Boolean? = null

    @SerializedName("timeshift")
    internal var isHasTimeshift: Boolean? = null

    @SerializedName("position")
    var channelNumber: Int? = null

    /**
     * channelNumber falls back to 0 when omitted; the three flags have no default and may be null.
     */
    constructor(isVisible: Boolean?, isLocked: Boolean?, isHasTimeshift: Boolean?, channelNumber: Int? = 0) {
        this.isVisible = isVisible
        this.isLocked = isLocked
        this.isHasTimeshift = isHasTimeshift
        this.channelNumber = channelNumber
    }

}
