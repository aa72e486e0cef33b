package com.brivofen.android.ottplayer.databasemodule.model

/**
 * Channel settings db model.
 *
 * @property channelId channel id as we get from backed.
 * @property isVisible if channel is visible in channel list.
 * @property isLocked if channel is locked or not.
 * @property hasTimeshift if channel has time shift.
 * @property channelNumber channel number in channel list.
 */
class ChannelSettingsDbModel(val channelId: String, val isVisible: Boolean, val isLocked: Boolean,
                             val hasTimeshift: Boolean, val channelNumber: Int)
