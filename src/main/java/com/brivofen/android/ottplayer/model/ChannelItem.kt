/*
 * Combines a channel's backend description with its per-user settings behind one set of
 * properties. Visibility, lock, timeshift and channel number read and write the ChannelSettings
 * object, while the remaining properties read and write the Channel, each through a safe call.
 * Both constructors leave the settings non-null, building defaults when none are supplied. Reading
 * the lock also consults ChannelController's temporary unlock state for this channel's id.
 */
package com.brivofen.android.ottplayer.model

import com.brivofen.android.ottplayer.backend.rest.model.Channel
import com.brivofen.android.ottplayer.backend.rest.model.EPG
import com.brivofen.android.ottplayer.backend.rest.model.Images
import com.brivofen.android.ottplayer.controller.ChannelController

class ChannelItem {
    /**
     * Assigned only by the constructors; the delegating properties below change fields of this
     * object in place rather than replacing it.
     */
    var channelInfo: Channel? = null
        private set
    /**
     * Also set once in a constructor and never replaced, so it is non-null after construction.
     */
    private var channelSettings: ChannelSettings? = null

    /**
     * Plain flags stored with the channel; nothing in this class reads or sets them.
     */
    var audioIsChangedByUser = false
    var videoIsChanedByUser = false
    var areSubtitlesChangedByUser = false

    /**
     * Yields null only when the settings themselves hold a null visibility.
     */
    var isVisible: Boolean?
        get() = channelSettings?.isVisible
        set(visible) {
            this.channelSettings?.isVisible = visible
        }

    // A locked channel counts as unlocked while it is temporarily unlocked
    var isLocked: Boolean?
        get() {
            val isTemporaryUnlocked = ChannelController.isTemporaryUnlocked(channelInfo?.id)
            // A missing stored lock flag counts as unlocked.
            val locked = this.channelSettings?.isLocked ?: false
            // With a stored lock of true and a temporary unlock for this id, this returns false;
            // it never returns null despite the nullable type.
            return locked && !isTemporaryUnlocked
        }
        set(locked) {
            // Writes the stored flag directly, so after setting true the getter can still report
            // false while a temporary unlock is active.
            this.channelSettings?.isLocked = locked
        }
    val isTimeShiftAllowed: Boolean?
        get() = this.channelSettings?.isHasTimeshift

    var channelNumber: Int?
        get() = this.channelSettings?.channelNumber
        set(channelNumber) {
            this.channelSettings?.channelNumber = channelNumber
        }

    var id: String?
        get() = this.channelInfo?.id
        set(id) {
            this.channelInfo?.id = id
        }

    var name: String?
        get() = this.channelInfo?.name
        set(name) {
            this.channelInfo?.name = name
        }

    var category: Long?
        get() = this.channelInfo?.category
        set(category) {
            this.channelInfo?.category = category
        }

    var audio: String?
        get() = this.channelInfo?.audio
        set(audio) {
            this.channelInfo?.audio = audio
        }

    var subtitles: String?
        get() = this.channelInfo?.subtitles
        set(subtitles) {
            this.channelInfo?.subtitles = subtitles
        }

    var resolution: String?
        get() = this.channelInfo?.resolution
        set(resolution) {
            this.channelInfo?.resolution = resolution
        }

    @Deprecated("Use property 'images' instead")
    var logos: String?
        get() = this.channelInfo?.logos
        set(logos) {
            this.channelInfo?.logos = logos
        }

    var tags: List<String>?
        get() = this.channelInfo?.tags
        set(tags) {
            this.channelInfo?.tags = tags
        }

    var currentEpg: EPG?
        get() = this.channelInfo?.currentEpg
        set(currentEpg) {
            this.channelInfo?.currentEpg = currentEpg
        }

    var position: Int?
        get() = this.channelInfo?.position
        set(position) {
            this.channelInfo?.position = position
        }

    var access: Int?
        get() = this.channelInfo?.access
        set(access) {
            this.channelInfo?.access = access
        }

    var tumblrUrl: String?
        get() = this.channelInfo?.tumblrUrl
        set(tumblrUrl) {
            this.channelInfo?.tumblrUrl = tumblrUrl
        }

    var age: Int?
        get() = this.channelInfo?.age
        set(age) {
            this.channelInfo?.age = age
        }

    var lockedPin: String?
        get() = this.channelInfo?.lockedPin
        set(lockedPin) {
            this.channelInfo?.lockedPin = lockedPin
        }

    var images: Images?
        get() = this.channelInfo?.images
        set(images) {
            this.channelInfo?.images = images
        }

    /**
     * Writes the same field that isTimeShiftAllowed reads, since that property has no setter.
     */
    fun setTimeShift(timeShift: Boolean) {
        this.channelSettings?.isHasTimeshift = timeShift;
    }

    /**
     * Missing settings are replaced by defaults: visible, locked as the channel says, timeshift
     * allowed, and channel number 0 from the ChannelSettings default.
     */
    constructor(channelInfo: Channel, channelSettings: ChannelSettings?) {
        this.channelInfo = channelInfo
        this.channelSettings =
            channelSettings ?: ChannelSettings(true, channelInfo.isLocked, true)
    }

    /**
     * Always builds fresh default settings carrying the given number, so no stored settings take
     * part.
     */
    constructor(channel: Channel, number: Int) : this(
        channel,
        ChannelSettings(true, channel.isLocked, true).apply {
            this.channelNumber = number
        })
}
